package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Upgrade step to fix up TRS changes for parts.
 * 
 * During execution first a query is performed to find all existing TRS changes
 * for parts. Then the TRS changes for each part are retrieved. TRS modification
 * changes for parts are deleted. Creation and deletion changes get added or
 * removed part audit information for the item owning the part, and all
 * remaining changes are upgraded and updated to persist the upgraded TRS
 * change.
 */
class UpgradeStepTrsChangesForParts extends AbstractUpgradeStep {

	/**
	 * Create this upgrade step.
	 */
	UpgradeStepTrsChangesForParts() {
		super("5.0_TRS_CHANGES_FOR_PARTS", false);
	}

	@Override
	void performUpgrade() throws ProductDefinitionException {
		// The part keys are not used. Each part's changes are handled in a separate action.
		for (Set<Uri> trsChangeUris : queryTrsChangesForParts().values()) {
			processTrsChanges(trsChangeUris);
		}
		reportResourcesModified();
		// Deletions are reported because modification changes for parts are removed, not upgraded.
		reportResourcesDeleted();
	}

	/**
	 * Perform a query to find all of the TRS changes for parts. The query is
	 * performed in administrator context.
	 * 
	 * @return Map from part URIs to TRS change URIs for the part.
	 */
	private Map<Uri, Set<Uri>> queryTrsChangesForParts()
			throws ProductDefinitionException {
		ProductDefinitionUtils.startApiOperationWithoutVvc(
				ProductDefinitionUtils.getAdminHttpClient(),
				"UpgradeStepDeleteViews.queryViews", null); //$NON-NLS-1$
		try {
			return QueryUtils
					.queryTrsChangesForTypeForUpgrade(RdfConstants.PD_RDF_TYPE_PART);
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();
		}
	}

	/**
	 * Process TRS changes for a part. These will be the TRS changes for a single
	 * part, retrieved by the query that was performed earlier.
	 * 
	 * @param trsChangeUris The TRS changes for a single part.
	 */
	private void processTrsChanges(final Set<Uri> trsChangeUris)
			throws ProductDefinitionException {

		UpgradeAction upgradeAction = new UpgradeAction(this,
				"Upgrade TRS changes for part") { //$NON-NLS-1$
			@Override
			List<? extends AbstractResourceRequest> getResourceRequests()
					throws ProductDefinitionException {
				List<AbstractResourceRequest> requests = new ArrayList<AbstractResourceRequest>();

				ResourceCache resourceCache = new ResourceCache();
				// The changes are loaded once into a cache that both the item lookup and the loop
				// below read from.
				ResourceUtils.getResources(trsChangeUris,
						TrsChangeResource.class, resourceCache);

				// The owning item is taken from the first TRS change that
				// references one.
				Uri itemUri = identifyChildItem(trsChangeUris, resourceCache);

				for (Uri trsChangeUri : trsChangeUris) {
					TrsChangeResource change = (TrsChangeResource) resourceCache
							.getResource(trsChangeUri);
					// Modification changes are deleted outright and never upgraded.
					if (change instanceof TrsChangeModificationResource) {
						// Modification changes for parts are deleted.
						requests.add(new DeleteResourceRequest(change));
					} else {
						// If no change names an item, creation and deletion changes are still
						// upgraded but get no part audit information.
						if (itemUri != null) {
							PartAuditInfo partAuditInfo = new PartAuditInfo(
									itemUri, false);
							if (change instanceof TrsChangeCreationResource) {
								// A part copied from another part gets no
								// added part audit information.
								if (!partWasCopied(change)) {
									change.addAddedPart(partAuditInfo);
								}
							} else if (change instanceof TrsChangeDeletionResource) {
								change.addRemovedPart(partAuditInfo);
							}
						}
						// Audit information is added before upgrading. Changes that are neither
						// creation nor deletion are upgraded without it.
						change.upgradeTo50();
						requests.add(new UpdateResourceRequest(change));
					}
				}
				return requests;
			}
		};
		upgradeAction.execute();
	}

	/**
	 * Identify the item owning a part, from the TRS changes for the part.
	 * 
	 * @param trsChangeUris
	 *            TRS changes owned by all versions for the part.
	 * @param resourceCache
	 *            Resource cache containing the TRS changes owned by all versions
	 *            for the part.
	 * @return The first audit child item found in the TRS changes, or null if
	 *         none of the TRS changes contain one.
	 */
	private Uri identifyChildItem(Set<Uri> trsChangeUris,
			ResourceCache resourceCache) throws ProductDefinitionException {
		for (Uri trsChangeUri : trsChangeUris) {
			TrsChangeResource change = (TrsChangeResource) resourceCache
					.getResource(trsChangeUri);
			Uri itemUri = change.getAuditChildItem();
			if (itemUri != null) {
				return itemUri;
			}
		}
		return null;
	}

	/**
	 * Determine whether a part was copied from another part, that is whether
	 * another part with the same equivalence id was created earlier.
	 * 
	 * @param change
	 *            TRS change to be checked.
	 * @return True if the part was copied from another part.
	 */
	private boolean partWasCopied(TrsChangeResource change)
			throws ProductDefinitionException {
		// The change's subject is taken as the part to check.
		Uri partUri = change.getChangeUri();
		try {
			InternalPartResource part = ResourceUtils.getResource(partUri,
					PartResource.class);
			Date created = part.getCreated();
			// A part with no creation date is never treated as a copy.
			if (created == null) {
				return false;
			}

			for (Uri otherPartUri : QueryUtils.queryPartsWithEquivalenceId(part
					.getEquivalenceId())) {
				// The part itself is skipped. Only a strictly earlier creation date counts, so two
				// parts with equal dates are not copies of each other.
				if (!otherPartUri.equals(partUri)) {
					InternalPartResource otherPart = ResourceUtils.getResource(
							otherPartUri, PartResource.class);
					Date otherPartCreated = otherPart.getCreated();
					if ((otherPartCreated != null)
							&& otherPartCreated.before(created)) {
						return true;
					}
				}
			}

			return false;
		} catch (ProductDefinitionException exception) {
			// A 404 from any lookup or query in this check, including another part's, means "not
			// copied". Every other error is rethrown.
			if ((exception.getStatusLineForFirstInternalError())
					.getStatusCode() == 404) {
				// The part was not found, so it is not treated as a copy.
				return false;
			} else {
				throw exception;
			}
		}
	}
}
