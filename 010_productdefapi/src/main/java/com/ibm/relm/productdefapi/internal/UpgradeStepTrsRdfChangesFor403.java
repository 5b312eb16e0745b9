package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.ViewResource;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This upgrade step is meant to upgrade the RDF that TRS exposes for item versions, views, 
 * and parts of product definition.
 *
 */
class UpgradeStepTrsRdfChangesFor403 extends AbstractUpgradeStep
{
	
	/**
	 * constructor
	 */
	UpgradeStepTrsRdfChangesFor403()
	{
		super("Upgrade TRS exposed RDF for item versions, views, and parts for 4.0.3");
		
	} // UpgradeStepTrsRdfChangesFor403
	
	/**
	 * @see com.ibm.relm.productdefapi.internal.AbstractUpgradeStep#performUpgrade()
	 */
	@Override
	void performUpgrade() throws ProductDefinitionException
	{
		// Modified resources are reported even if an action throws. The exception still
		// propagates, and the remaining item versions are skipped.
		try
		{
			Logger logger = UpgradeThread.getLogger();
			
			// get all item versions
			logger.trace("UpgradeStepTrsRdfChangesFor403: Querying for item versions...");
			Set<Uri> itemVersionUris = queryItemVersions();
			int numberOfItemVersions = itemVersionUris.size();
			logger.trace(MessageFormat.format("UpgradeStepTrsRdfChangesFor403: Number of item versions found={0}", numberOfItemVersions));
			
			// process each item version found
			int count = 0;
			for (Uri itemVersionUri : itemVersionUris)
			{
				// create the upgrade action for this item version
				UpgradeTrsRdfAction action = new UpgradeTrsRdfAction(itemVersionUri);
				
				// do it
				action.execute();
				
				// progress
				count++;
				logger.trace(MessageFormat.format("UpgradeStepTrsRdfChangesFor403: Updated {0}/{1}", count, numberOfItemVersions));
			}
		}
		finally
		{
			// report resources modified
			reportResourcesModified();
		}
		
	} // performUpgrade
	
	/**
	 * utility method to query for item versions
	 * 
	 */
	private Set<Uri> queryItemVersions() throws ProductDefinitionException
	{
		// start the api operation - vvc is not needed/used for this
		ProductDefinitionUtils.startApiOperationWithoutVvc(ProductDefinitionUtils.getAdminHttpClient(), 
			"UpgradeStepTrsRdfChangesFor403.queryItemVersions", null);
		
		// Finalize runs even if the query throws, so the operation started above is always closed.
		try
		{
			// query for item versions
			return QueryUtils.queryResourcesOfSpecifiedType(RdfConstants.PD_RDF_TYPE_ITEM_VERSION);
		}
		finally
		{
			// finalize, which closes http connections, etc
			ProductDefinitionUtils.finalizeApiOperation();
		}
		
	} // queryItemVersions
	
	/**
	 * an UpgradeAction for upgrading the TRS/RDF for a particular item version
	 * 
	 */
	private class UpgradeTrsRdfAction extends UpgradeAction
	{
		
		private Uri itemVersionUri;
		
		/**
		 * constructor
		 * 
		 * @param itemVersionUri
		 */
		UpgradeTrsRdfAction(Uri itemVersionUri)
		{
			super(UpgradeStepTrsRdfChangesFor403.this, "UpgradeTrsRdfAction for " + itemVersionUri);
			
			this.itemVersionUri = itemVersionUri;
			
		} // UpgradeTrsRdfAction
		
		/**
		 * @see com.ibm.relm.productdefapi.internal.UpgradeAction#getResourceRequests()
		 */
		@Override
		List<? extends AbstractResourceRequest> getResourceRequests() throws ProductDefinitionException
		{
			// View updates and TRS change creations are added first. The item version update, if
			// any, is appended last.
			List<AbstractResourceRequest> requests = new ArrayList<AbstractResourceRequest>();
			
			// get the item version
			InternalItemVersionResource itemVersion = ResourceUtils.getResource(itemVersionUri, ItemVersionResource.class);
			
			// track changes - making sure not to short-circuit the if statements!
			boolean changed = false;
			// Audit is disabled only on the item version. The views and parts loaded below keep
			// their audit setting.
			itemVersion.disableAudit();
			
			// predecessors no longer supported
			if (itemVersion.upgradePredecessorsFor403())
				changed = true;
			
			// snapshot name
			if (itemVersion.upgradeSnapshotNameFor403())
				changed = true;
			
			// do the views and parts exposed in RDF types
			List<Uri> viewUris = itemVersion.getObjectUris(RdfConstants.PD_EXT_VIEW, false);
			// An item version with no views is saved only if the predecessor or snapshot-name
			// upgrade reported a change.
			if (!viewUris.isEmpty())
			{
				// the view and part types are changing
				changed = true;
				
				// upgrade the views property
				itemVersion.upgradeViewsFor403();
				
				// collection for modifications that still need to be created
				List<TrsChangeModificationResource> trsChanges = new ArrayList<TrsChangeModificationResource>();
				
				// create the TrsChangeResources for the views and parts
				for (Uri viewUri : viewUris)
				{
					// upgrade the view type
					InternalViewResource viewResource = ResourceUtils.getResource(viewUri, ViewResource.class);
					// When the view type changes, the view's own update carries the TRS change.
					// Only an unchanged view gets a separate TRS change modification.
					if (viewResource.upgradeViewTypeFor403())
						// JFS has to upgrade TRS for the view type
						requests.add(new UpdateResourceRequest(viewResource));
					else
					{
						// create the TRS change modification
							TrsChangeModificationResource trsChangeModification = new TrsChangeModificationResource(viewResource);
							trsChangeModification.setInTrsBacklog();
							// trsChanges holds only the new modifications, not view updates, so
							// IDs are allocated for exactly those in one call after the loop.
							trsChanges.add(trsChangeModification);
							requests.add(new CreateResourceRequest(trsChangeModification));
					}
					
					// Every part of every view gets a TRS change modification, whether or not its
					// view type changed.
					for (Uri partUri : viewResource.getParts())
					{
						// need to cache the view and item version
						InternalPartResource partResource = ResourceUtils.getResource(partUri, PartResource.class);
						// The part itself gets no update request. The cached view and item version
						// are set before the part is wrapped in its TRS change modification.
						partResource.setCachedOwningView(viewUri);
						partResource.setCachedAssociatedItemVersion(itemVersionUri);
						
						// ok, now create the Trs change modification
						TrsChangeModificationResource trsChangeModification = new TrsChangeModificationResource(partResource);
						trsChangeModification.setInTrsBacklog();
						trsChanges.add(trsChangeModification);
						requests.add(new CreateResourceRequest(trsChangeModification));
					}
				}
				
				// now allocate the IDs for the new exposed resources
				CounterResource.allocateIdsForResources(trsChanges);
			}
			
			// if anything has changed, then add an update request for the item version
			if (changed)
				requests.add(new UpdateResourceRequest(itemVersion));
			
			// The list is empty when nothing changed and the item version has no views.
			return requests;
			
		} // getResourceRequests
		
	} // UpgradeTrsRdfAction
	
} // UpgradeStepTrsRdfChangesFor403
