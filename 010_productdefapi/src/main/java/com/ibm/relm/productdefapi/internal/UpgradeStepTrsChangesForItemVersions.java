package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Upgrade step to fix up TRS changes for item versions.
 * 
 * During execution first a query is performed to find all existing TRS changes
 * for item versions. Then the TRS changes for each item version are retrieved,
 * upgraded and updated to persist the upgraded TRS change.
 */
class UpgradeStepTrsChangesForItemVersions extends AbstractUpgradeStep {

	/**
	 * Create this upgrade step.
	 */
	UpgradeStepTrsChangesForItemVersions() {
		super("5.0_TRS_CHANGES_FOR_ITEM_VERSIONS", false); //$NON-NLS-1$
	}

	@Override
	void performUpgrade() throws ProductDefinitionException {
		// The item version keys are not used. Each item version's set of changes is upgraded in
		// its own action.
		for (Set<Uri> trsChangeUris : queryTrsChangesForItemVersions().values()) {
			processTrsChanges(trsChangeUris);
		}
		reportResourcesModified();
	}

	/**
	 * Perform a query to find all of the TRS changes for item versions. The
	 * query is performed in administrator context.
	 * 
	 * @return Map from item version URIs to TRS change URIs for the item version.
	 */
	private Map<Uri, Set<Uri>> queryTrsChangesForItemVersions()
			throws ProductDefinitionException {
		ProductDefinitionUtils.startApiOperationWithoutVvc(
				ProductDefinitionUtils.getAdminHttpClient(),
				"UpgradeStepDeleteViews.queryViews", null); //$NON-NLS-1$
		try {
			// The query runs in admin context, and the operation is ended in finally even if the
			// query throws.
			return QueryUtils
					.queryTrsChangesForTypeForUpgrade(RdfConstants.PD_RDF_TYPE_ITEM_VERSION);
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();
		}
	}

	/**
	 * Process TRS changes for an item version. These will be the TRS changes for
	 * a single item version, retrieved by the query that was performed earlier.
	 * 
	 * @param trsChangeUris The TRS changes for a single item version.
	 */
	private void processTrsChanges(final Set<Uri> trsChangeUris)
			throws ProductDefinitionException {
		
		UpgradeAction upgradeAction = new UpgradeAction(this,
				"Upgrade TRS changes for item version") { //$NON-NLS-1$
			@Override
			List<? extends AbstractResourceRequest> getResourceRequests()
					throws ProductDefinitionException {
				List<AbstractResourceRequest> requests = new ArrayList<AbstractResourceRequest>();
				// Each change is loaded, upgraded, and given its own update request. An empty set
				// yields an empty request list.
				for (Uri trsChangeUri : trsChangeUris) {
					TrsChangeResource change = ResourceUtils.getResource(
							trsChangeUri, TrsChangeResource.class);
					change.upgradeTo50();
					requests.add(new UpdateResourceRequest(change));
				}
				return requests;
			}
		};
		upgradeAction.execute();
	}
}
