/*
 * Upgrade step that gives an identifier to resources the query reports as lacking a GUID. It first
 * reads the repository GUID, then queries resources using an id prefix argument. Each result is
 * upgraded in its own UpgradeAction, skipping imported resources and those for which setIdentifier
 * reports no change. Audit is turned off for each change, and reportResourcesModified runs in
 * finally whether or not the loop completes.
 */
package com.ibm.relm.productdefapi.internal;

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
 * Add guid to resource identifier if that resource is not imported and does
 * not have a guid.
 */
class UpgradeStepAddGuidsFor403 extends AbstractUpgradeStep {
	
	// SPARQL selection variables in accordance with WHERE clause that's supposed to be used.
	private static final String resourceVariable = "resource";
	
	
	/**
	 * Constructor.
	 */
	UpgradeStepAddGuidsFor403() {
		super("Upgrade resources to add GUIDs for 4.0.3");
	}
	
	@Override
	void performUpgrade() throws ProductDefinitionException {
		Logger logger = UpgradeThread.getLogger();
		
		// Ensure guid of repository is generated before running any upgrades.
		String repositoryId = CounterResource.getRepositoryGuid();
		// This happens before the try, so a failure here skips both the query and
		// reportResourcesModified.
		logger.trace(MessageFormat.format("UpgradeStepAddGuidsFor403: Repository id is {0}", repositoryId));
		
		try {
			logger.trace("UpgradeStepAddGuidsFor403: Querying for resources needing GUID...");
			Set<Uri> uris = getResourceUrisNeedingGuid();
			int numberOfResources = uris.size();
			logger.trace(MessageFormat.format("UpgradeStepAddGuidsFor403: Number of resources found={0}", numberOfResources));
			int count = 0;
			for (Uri uri : uris) {
				upgradeResource(uri);
				count++;
				logger.trace(MessageFormat.format("UpgradeStepAddGuidsFor403: Updated {0}/{1}", count, numberOfResources));
			}
		} finally {
			reportResourcesModified();
		}
	}
	
	
	/**
	 * Return set of resources that are missing a guid.
	 */
	private Set<Uri> getResourceUrisNeedingGuid() throws ProductDefinitionException {
		// The query runs in its own admin API operation without VVC, and that operation is closed
		// in finally on every path.
		ProductDefinitionUtils.startApiOperationWithoutVvc(ProductDefinitionUtils.getAdminHttpClient(), "UpgradeStepAddGuidsFor403.getResourceUrisNeedingGuid", null);
		try {
			Map<String, Object> queryArguments = new HashMap<String, Object>();
			// A set removes duplicate rows, so each resource is upgraded at most once.
			Set<Uri> uris = new HashSet<Uri>();
			
			// The prefix is only passed to the query; which resources it selects is decided by the
			// query text.
			queryArguments.put("idPrefix", "relm_");
			queryArguments.put(resourceVariable, new SparqlVariable(resourceVariable));
			List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(SparqlQuery.RESOURCES_MISSING_GUID, queryArguments); 
			for (QueryResult queryResult : queryResults) {
				Uri uri = new Uri(queryResult.getBindings().get(resourceVariable).getValue());
				uris.add(uri);
			}
			
			return uris;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();
		}
	}
	
	private void upgradeResource(final Uri resourceUri) throws ProductDefinitionException {
		UpgradeAction upgradeAction = new UpgradeAction(this, "Upgrade resource " + resourceUri) {
			@Override
			List<? extends AbstractResourceRequest> getResourceRequests() throws ProductDefinitionException {
				AbstractPdRdfResource resource = ResourceUtils.getResource(resourceUri, AbstractPdRdfResource.class);
				// Do not add audit record for this is just an administrative change.
				resource.disableAudit();
				// Order matters here: for an imported resource setIdentifier is never called, so
				// its identifier stays untouched. Otherwise an update is sent only when
				// setIdentifier returns true.
				if (!resource.isImported() && resource.setIdentifier()) {
					return Collections.singletonList(new UpdateResourceRequest(resource));
				} else {
					return Collections.emptyList();
				}
			}
		};
		
		upgradeAction.execute();
	}
}
