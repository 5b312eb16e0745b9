package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.query.results.QueryResult;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Updates Part resources that have no <code>created</code> property as follows:
 * <ul>
 * <li>set the Part's <code>created</code> property (and <code>creator</code> property)
 * to the date and user applied to the creation TRS change for the Part</li>
 * <li>update the Part's modified property to be the date applied to the
 * TRS change with the latest date applied</li>
 * <li>add a <code>contributor</code> link for each user applied to a
 * TRS change for the Part</li>
 * </ul>
 */
class UpgradeStepUpdatePartsFor404 extends AbstractUpgradeStep {

	/**
	 * Shared by the SPARQL argument map and the binding lookup below, so both refer to the same
	 * query variable.
	 */
	private static final String TRS_RESOURCE_VARIABLE = "trsChange"; //$NON-NLS-1$

	UpgradeStepUpdatePartsFor404() {
		// The identifier keys this step's stored status in the upgrade resource, so renaming it
		// makes the step look not started and run again.
		super("4.0.4_UPGRADE_PARTS", false);
	}

	@Override
	void performUpgrade() throws ProductDefinitionException {

		// A set, so a Part returned by several result rows is updated only once. With an empty set
		// only the final report runs.
		Set<Uri> partUris = queryPartsWithoutCreated();
		for (Uri partUri : partUris) {

			updatePart(partUri);
		}

		reportResourcesModified();
	}

	private Set<Uri> queryPartsWithoutCreated() throws ProductDefinitionException {

		ProductDefinitionUtils.startApiOperationWithoutVvc(
				ProductDefinitionUtils.getAdminHttpClient(), "UpgradeStepUpdatePartsFor404.queryPartsWithoutCreated", //$NON-NLS-1$
				null);
		// The API operation is finalized even when the query throws, so every start has a matching
		// finalize.
		try {

			Map<String, Object> queryArguments = new HashMap<String, Object>();
			queryArguments.put("part", new SparqlVariable("part")); //$NON-NLS-1$ //$NON-NLS-2$
			List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
					SparqlQuery.PARTS_WITHOUT_DCTERMS_CREATED, queryArguments);

			Set<Uri> uris = new HashSet<Uri>();
			for (QueryResult queryResult : queryResults) {
				uris.add(new Uri(queryResult.getBindings().get("part").getValue())); //$NON-NLS-1$
			}
			
			return uris;
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();
		}
	}

	/**
	 * Returns the TRS changes bound to the given Part, loaded through a fresh cache. The set's
	 * iteration order is unspecified.
	 */
	private Set<TrsChangeResource> queryTrsChangesForPart(Uri partUri) throws ProductDefinitionException {

		ProductDefinitionUtils.startApiOperationWithoutVvc(
				ProductDefinitionUtils.getAdminHttpClient(), "UpgradeStepUpdatePartsFor404.queryTrsChangesForPart", //$NON-NLS-1$
				null);
		try {

			Map<String, Object> queryArguments = new HashMap<String, Object>();
			queryArguments.put("uri", partUri); //$NON-NLS-1$
			queryArguments.put(TRS_RESOURCE_VARIABLE, new SparqlVariable(TRS_RESOURCE_VARIABLE));
			List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(
					SparqlQuery.TRS_CHANGE_CREATION_MODIFICATION_FOR_URI, queryArguments);

			Set<Uri> uris = new HashSet<Uri>();
			for (QueryResult queryResult : queryResults) {
				uris.add(new Uri(queryResult.getBindings().get(TRS_RESOURCE_VARIABLE).getValue()));
			}
			
			ResourceCache resourceCache = new ResourceCache();
			ResourceUtils.getResources(uris, TrsChangeResource.class, resourceCache);
			return resourceCache.getResources(TrsChangeResource.class);
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();
		}
	}

	private void updatePart(Uri partUri) throws ProductDefinitionException {

		// Queried before the action is built, in its own API operation; the anonymous class needs
		// it final to capture it.
		final Set<TrsChangeResource> trsChanges = queryTrsChangesForPart(partUri);
		
		
		UpgradeAction upgradeAction = new UpgradeAction(this, "Update part " + partUri) { //$NON-NLS-1$

			@Override
			List<? extends AbstractResourceRequest> getResourceRequests() throws ProductDefinitionException {

				InternalPartResource partResource = ResourceUtils.getResource(partUri, PartResource.class);
				
				for (TrsChangeResource trsChange : trsChanges) {
					
					// Extract data from the TRS change.
					Date changeDate = trsChange.getChangeDate();
					Uri changeUser = trsChange.getChangeUser();
					
					// Skip TRS changes without a date or user.
					if (changeDate == null || changeUser == null) {
						// Such a change adds nothing: no creator, created date, contributor or
						// modified date.
						continue;
					}
					
					// Update the Part's contributor/created info.
					
					if (trsChange instanceof TrsChangeCreationResource) {
						
						// Set created date/creator.
						if (partResource.getCreated() == null) {
							partResource.addStatementForObjectTypedLiteral(RdfConstants.DCTERMS_CREATED, changeDate);
						}
						
						if (partResource.getCreator() == null) {
							partResource.addStatementForObjectUri(RdfConstants.DCTERMS_CREATOR, changeUser);
						}
					}
						
					// Always add contributor.
					partResource.addStatementForObjectUri(RdfConstants.DCTERMS_CONTRIBUTOR, changeUser);
					
					Date partModified = partResource.getModified();
					// The old value is replaced rather than added to, so the Part keeps a single
					// modified date. It only moves forward, whatever order the changes are visited
					// in.
					if (partModified == null || changeDate.after(partModified)) {
						partResource.removeStatements(RdfConstants.DCTERMS_MODIFIED);
						partResource.addStatementForObjectTypedLiteral(RdfConstants.DCTERMS_MODIFIED, changeDate);
					}
				}
					
				partResource.disableAudit();

				// One update request per Part. A Part with no usable changes still gets an update,
				// with only audit disabled.
				return Collections.singletonList(new UpdateResourceRequest(partResource));
			}
		};

		upgradeAction.execute();
	}
}
