/*
 * Upgrade step that finds item versions lacking a branch name with one SPARQL query, then upgrades
 * them one at a time. Each item version is fetched again and changed inside its own UpgradeAction,
 * which sends an update only when upgradeBranchNameFor403 reports a change. Progress is traced per
 * item, and reportResourcesModified runs in finally, so it happens even when an upgrade fails
 * partway through.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.query.results.QueryResult;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Add branchName statement to item versions missing it.
 */
class UpgradeStepAddBranchNameFor403 extends AbstractUpgradeStep {

	// SPARQL selection variables in accordance with WHERE clause that's supposed to be used.
	private static final String ITEM_VERSION_VARIABLE = "itemVersion";
	
	
	/**
	 * Constructor.
	 */
	UpgradeStepAddBranchNameFor403() {
		super("Upgrade item versions to add branch name");
	}
	
	@Override
	void performUpgrade() throws ProductDefinitionException {
		Logger logger = UpgradeThread.getLogger();
		
		logger.trace("UpgradeStepAddBranchNameFor403: Querying for item versions without a branch name...");
		Set<Uri> itemVersionUris = getItemVersionsWithoutBranchName();
		int numberOfItemVersions = itemVersionUris.size();
		logger.trace(MessageFormat.format("UpgradeStepAddBranchNameFor403: Number of item versions found={0}", numberOfItemVersions));
		try {
			int count = 0;
			for (Uri itemVersionUri : itemVersionUris) {
				upgradeItemVersion(itemVersionUri);
				count++;
				logger.trace(MessageFormat.format("UpgradeStepAddBranchNameFor403: Updated {0}/{1}", count, numberOfItemVersions));
			}
		} finally {
			reportResourcesModified();
		}
	}
	
	
	/**
	 * Return set of item versions that have no branch name.
	 */
	private Set<Uri> getItemVersionsWithoutBranchName() throws ProductDefinitionException {
		// The query runs in its own admin API operation without VVC. finalizeApiOperation in
		// finally closes that operation even if the query throws.
		ProductDefinitionUtils.startApiOperationWithoutVvc(ProductDefinitionUtils.getAdminHttpClient(), "UpgradeStepAddBranchNameFor403.getItemVersionsWithoutBranchName", null);
		try {
			Map<String, Object> queryArguments = new HashMap<String, Object>();
			// A set, so an item version returned in several rows is upgraded only once.
			Set<Uri> uris = new HashSet<Uri>();
			
			queryArguments.put(ITEM_VERSION_VARIABLE, new SparqlVariable(ITEM_VERSION_VARIABLE));
			List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(SparqlQuery.ITEM_VERSIONS_MISSING_BRANCH_NAME, queryArguments); 
			for (QueryResult queryResult : queryResults) {
				// The binding key must match the variable name registered above; otherwise get
				// returns null and getValue throws.
				Uri uri = new Uri(queryResult.getBindings().get(ITEM_VERSION_VARIABLE).getValue());
				uris.add(uri);
			}
			
			return uris;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();
		}
	}
	
	private void upgradeItemVersion(final Uri itemVersionUri) throws ProductDefinitionException {
		UpgradeAction upgradeAction = new UpgradeAction(this, "upgradeItemVersion " + itemVersionUri) {
			@Override
			List<? extends AbstractResourceRequest> getResourceRequests() throws ProductDefinitionException {
				// The resource is read inside getResourceRequests rather than beforehand, so the
				// action works on the item version as stored at the time it runs.
				InternalItemVersionResource itemVersion = ResourceUtils.getResource(itemVersionUri, ItemVersionResource.class);
				if (itemVersion.upgradeBranchNameFor403()) {
					return Collections.singletonList(new UpdateResourceRequest(itemVersion));
				} else {
					// When no change is reported, the empty list means the action sends no update
					// for this item version.
					return Collections.emptyList();
				}
			}
		};
		
		upgradeAction.execute();
	}
}
