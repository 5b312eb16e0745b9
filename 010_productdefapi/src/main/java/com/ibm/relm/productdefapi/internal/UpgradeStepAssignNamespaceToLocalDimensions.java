/*
 * Upgrade step that gives each local dimension lacking a namespace prefix the identifier and URI
 * of the item that owns it. The updates are sent inside getResourceRequests, one resource at a
 * time, and counted there. The empty list it returns makes UpgradeAction treat the action as done,
 * with no transaction, no retries and no counting of its own.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;

import java.util.Collections;
import java.util.List;
import java.util.Set;

class	UpgradeStepAssignNamespaceToLocalDimensions
	extends	AbstractUpgradeStep
{

	UpgradeStepAssignNamespaceToLocalDimensions()
	{
		super("5.0_ASSIGN_NAMESPACE_TO_LOCAL_DIMENSIONS", false);
	}

	@Override
    void performUpgrade()
			throws ProductDefinitionException
	{
		UpgradeAction upgradeAction = new UpgradeAction(this, "create TRS base")
		{

			@Override
			List<? extends AbstractResourceRequest> getResourceRequests()
					throws ProductDefinitionException
			{
				return updateLocalDimensions();
			}

		};
		upgradeAction.execute();
		reportResourcesModified();
	}

	private	List<? extends AbstractResourceRequest> updateLocalDimensions()
			throws ProductDefinitionException
	{
		ResourceCache resourceCache = new ResourceCache();
		Set<Uri> itemUris = ItemUtils.getItemsWithLocalDimensions(resourceCache);
		for (Uri itemUri : itemUris)
		{
			InternalItemResource item = resourceCache.getItemResource(itemUri);
			String itemIdentifier = item.getIdentifier();
			for (Uri dimensionUri : item.getLocalDimensionUris())
			{
				VvcDimensionResource dimension = ResourceUtils.getResource(dimensionUri, VvcDimensionResource.class);
				// Dimensions that already have a prefix are left untouched, so running the step
				// again changes only those still missing one.
				if (dimension.getNamespacePrefix() == null)
				{
					dimension.setNamespacePrefix(itemIdentifier);
					dimension.setNamespaceUri(itemUri);
					ResourceUtils.updateResource(dimension);
					addResourcesModified(1);
				}
			}
		}
		return Collections.<AbstractResourceRequest>emptyList();
	}

}
