/*
 * Upgrade step that, in a single action, strips the backlog marker statement from each TRS change
 * in the backlog and deletes all TRS changes recorded for the built-in ontology resource. The
 * first loop skips backlog changes for the ontology because the second loop deletes them, so no
 * change gets both an update and a delete request.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class UpgradeStepClearTrsBacklog extends AbstractUpgradeStep {

	UpgradeStepClearTrsBacklog() {
		super("5.0_CLEAR_TRS_BACKLOG", false);
	}
	
	@Override
	void performUpgrade() throws ProductDefinitionException {
		UpgradeAction upgradeAction = new UpgradeAction(this, "clear TRS backlog") {
			@Override
			List<? extends AbstractResourceRequest> getResourceRequests()  throws ProductDefinitionException {
				List<AbstractResourceRequest> requests = new ArrayList<AbstractResourceRequest>();
				Uri ontologyUri = OntologyResource.getBuiltInOntologyResourceUri();
				// Copying into a HashSet means a URI the query returns twice is fetched and
				// updated only once.
				Set<Uri> changeUris = new java.util.HashSet<Uri>(QueryUtils.queryTrsChangeBacklog());
				for (Uri trsChangeUri : changeUris) {
					TrsChangeResource trsChange = ResourceUtils.getResource(trsChangeUri, TrsChangeResource.class);
					if (trsChange.getChangeUri().equals(ontologyUri)) {
						// need to delete this one in the next step
						continue;
					}
					trsChange.removeStatements(RdfConstants.PD_EXT_TRS_BACKLOG);
					requests.add(new UpdateResourceRequest(trsChange));
				}
				changeUris = QueryUtils.queryTrsChangesForUri(ontologyUri);
				for (Uri trsChangeUri : changeUris) {
					requests.add(new DeleteResourceRequest(trsChangeUri, null));
				}
				return requests;
			}
		};
		upgradeAction.execute();
		this.reportResourcesModified();
		this.reportResourcesDeleted();
	}

}
