/*
 * Single-action upgrade step that rebuilds the built-in view types enumeration when the stored one
 * has no label, and leaves it alone otherwise. reportResourcesModified runs in finally whether or
 * not the action succeeds.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.EnumerationResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Upgrade the built-in view types enumeration by replacing its content
 * when it has no label.
 */
class UpgradeStepConvertViewTypesFor403 extends AbstractUpgradeStep {
	
	/**
	 * Constructor.
	 */
	UpgradeStepConvertViewTypesFor403() {
		super("Upgrade built-in view types enumeration for 4.0.3", false);
	}
	
	@Override
	void performUpgrade() throws ProductDefinitionException {
		try {
			UpgradeAction upgradeAction = new UpgradeAction(this, "Upgrade view types") {
				@Override
				List<? extends AbstractResourceRequest> getResourceRequests() throws ProductDefinitionException {
					InternalEnumerationResource viewTypes = ResourceUtils.getResource(ViewTypesUtils.getViewTypesFrontsideUri(), EnumerationResource.class);
					if (viewTypes.getLabel() == null) {
						EnumerationResource newViewTypes = new EnumerationResource();
						ViewTypesUtils.setViewTypesContent(newViewTypes);
						// The standard content is built on a fresh EnumerationResource and its
						// model is moved onto the stored resource, replacing its statements.
						// Creator and creation time are then set on the result.
						viewTypes.setModel(newViewTypes.getModel());
						viewTypes.setCreatorIfNotAlreadySet();
						viewTypes.setCreated();
						return Arrays.asList(new UpdateResourceRequest(viewTypes));
					} else {
						return Collections.emptyList();
					}
				}
			};
			
			upgradeAction.execute();
		} finally {
			reportResourcesModified();
		}
	}
}
