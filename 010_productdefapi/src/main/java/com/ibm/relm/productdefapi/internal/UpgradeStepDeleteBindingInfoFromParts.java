/*
 * Upgrade step that removes pinning, branch, binding and bound-date statements from each part
 * returned by the upgrade query and leaves the rest of each part unchanged. The query runs inside
 * an admin API operation that is closed in a finally block. Each part is then read and updated in
 * its own action, giving one update request per part URI. Modified resources are reported once all
 * parts are done.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

class UpgradeStepDeleteBindingInfoFromParts extends AbstractUpgradeStep {

	UpgradeStepDeleteBindingInfoFromParts() {
		super("5.0_DELETE_BINDING_INFO_FROM_PARTS", false);
	}
	
	@Override
	void performUpgrade() throws ProductDefinitionException {
		Set<Uri> partUris = this.queryPartsForUpgrade();
		for (Uri partUri : partUris) {
			this.removeBindingInfoFromPart(partUri);
		}
		this.reportResourcesModified();
	}

	private Set<Uri> queryPartsForUpgrade() throws ProductDefinitionException {
		ProductDefinitionUtils.startApiOperationWithoutVvc(ProductDefinitionUtils.getAdminHttpClient(), "UpgradeStepDeleteBindingInfoFromParts.queryPartsForUpgrade", null);
		try {
			return QueryUtils.queryPartsForUpgrade();
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();
		}
	}

	private void removeBindingInfoFromPart(final Uri partUri) throws ProductDefinitionException {
		UpgradeAction upgradeAction = new UpgradeAction(this, "Upgrade part") {
			@Override
			List<? extends AbstractResourceRequest> getResourceRequests()  throws ProductDefinitionException {
				// The part is read inside getResourceRequests, so the update is built from its
				// state when the action runs, not when the query ran.
				InternalPartResource part = ResourceUtils.getResource(partUri, PartResource.class);
				// remove binding information from part
				part.removeStatements(Arrays.asList(
						RdfConstants.PD_EXT_PINNED,
						RdfConstants.PD_EXT_BRANCH,
						RdfConstants.PD_EXT_BINDING,
						RdfConstants.PD_EXT_DATE_BOUND
					)
				);
				return Collections.singletonList(new UpdateResourceRequest(part));
			}
		};
		upgradeAction.execute();
	}

}
