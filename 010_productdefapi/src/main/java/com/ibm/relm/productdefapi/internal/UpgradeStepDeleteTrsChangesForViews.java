/*
 * Upgrade step that deletes every TRS change recorded for view resources. The query returns change
 * URIs grouped per view. They are merged into one set, and each change is deleted in its own
 * action without an etag check. The deletions are reported at the end.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class UpgradeStepDeleteTrsChangesForViews extends AbstractUpgradeStep {

	UpgradeStepDeleteTrsChangesForViews() {
		super("5.0_DELETE_TRS_CHANGES_FOR_VIEWS", false);
	}
	
	@Override
	void performUpgrade() throws ProductDefinitionException {
		Set<Uri> trsChangeUris = this.queryTrsChangesForViews();
		for (Uri trsChangeUri : trsChangeUris) {
			this.deleteTrsChange(trsChangeUri);
		}
		this.reportResourcesDeleted();
	}

	private Set<Uri> queryTrsChangesForViews() throws ProductDefinitionException {
		// The query needs an open admin API operation, and the finally block finalizes it on every
		// path, including when the query throws.
		ProductDefinitionUtils.startApiOperationWithoutVvc(ProductDefinitionUtils.getAdminHttpClient(), "UpgradeStepDeleteTrsChangesForViews.queryTrsChangesForViews", null);
		try {
			Map<Uri, Set<Uri>> trsChangeUrisForViewUri = QueryUtils.queryTrsChangesForTypeForUpgrade(RdfConstants.PD_RDF_TYPE_VIEW);
			Set<Uri> allTrsChangeUris = new HashSet<Uri>();
			// Merging into a HashSet means a change URI listed under more than one view is deleted
			// only once; an empty map yields an empty set and no actions.
			for (Set<Uri> trsChangeUris : trsChangeUrisForViewUri.values()) {
				allTrsChangeUris.addAll(trsChangeUris);
			}
			return allTrsChangeUris;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();
		}
	}

	private void deleteTrsChange(final Uri trsChangeUri) throws ProductDefinitionException {
		UpgradeAction upgradeAction = new UpgradeAction(this, new StringBuilder("Delete ").append(trsChangeUri).toString()) {
			@Override
			List<? extends AbstractResourceRequest> getResourceRequests()  throws ProductDefinitionException {
				return Collections.singletonList(new DeleteResourceRequest(trsChangeUri, null)); // no etag check - don't worry if someone else changes/deletes
			}
		};
		upgradeAction.execute();
	}

}
