package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Literal;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ItemResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Upgrade step that fixes up existing Item and Item Version resources.
 * 
 * During execution a query is performed to find the items to be upgraded. An
 * upgrade action is executed for each item, which also handles the upgrade of
 * the item versions on each branch of the item.
 */
class UpgradeStepItemsAndItemVersions extends AbstractUpgradeStep {

	/**
	 * Compares branches by comparing their creation dates.
	 */
	private static class BranchCreationComparator implements
			Comparator<Branch>, Serializable {

		private static final long serialVersionUID = 1L;

		@Override
		public int compare(Branch branch1, Branch branch2) {
			// If a creation date cannot be read, the error is logged and the pair compares as
			// equal, so the sort does not abort.
			try {
				Date date1 = branch1.getCreated();
				Date date2 = branch2.getCreated();
				return date1.compareTo(date2);
			} catch (ProductDefinitionException exception) {
				exception.log();
				return 0;
			}
		}
	}

	/**
	 * The point of the mapping created for each item version, by item version URI. The step
	 * object is kept while the upgrade retries it.
	 */
	private final Map<Uri, Uri> mappingPointForItemVersion = new HashMap<Uri, Uri>();

	/**
	 * Create this upgrade step.
	 */
	UpgradeStepItemsAndItemVersions() {
		super("5.0_UPGRADE_ITEMS_AND_ITEM_VERSIONS", false);
	}

	@Override
	void performUpgrade() throws ProductDefinitionException {
		// Each URI returned is an item. Its item versions are upgraded inside that item's own
		// action, branch by branch.
		for (Uri itemUri : queryItemVersions()) {
			processItem(itemUri);
		}
		reportResourcesModified();
	}

	/**
	 * Perform a query to find the items with an owner VVC enumeration value.
	 * 
	 * @return The URIs for the items to be upgraded.
	 */
	private Set<Uri> queryItemVersions() throws ProductDefinitionException {
		ProductDefinitionUtils.startApiOperationWithoutVvc(
				ProductDefinitionUtils.getAdminHttpClient(),
				"UpgradeStepItemsAndItemVersions.queryItems", null); //$NON-NLS-1$
		try {
			return QueryUtils.queryItemsWithOwnerVvcEnumerationValue();
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();
		}
	}

	/**
	 * Process a single item.
	 * 
	 * @param itemUri
	 *            Item URI of the item.
	 */
	private void processItem(final Uri itemUri)
			throws ProductDefinitionException {
		UpgradeAction upgradeAction = new UpgradeAction(this, "Upgrade " //$NON-NLS-1$
				+ itemUri) {
			@Override
			List<? extends AbstractResourceRequest> getResourceRequests()
					throws ProductDefinitionException {
				List<AbstractResourceRequest> requests = new ArrayList<AbstractResourceRequest>();

				InternalItemResource item = ResourceUtils.getResource(itemUri,
						ItemResource.class);
				// The item is fixed up before any branch. Its update request goes first in the
				// list, ahead of every item version request.
				item.setNextVersionIdIfNotSet();
				item.pruneUnusedBranches();
				requests.add(new UpdateResourceRequest(item));

				// The branches are processed in order from oldest to newest.
				List<Branch> orderedBranches = new ArrayList<Branch>(item
						.getBranches());
				// Collections.sort is stable, so branches that compare equal keep their order from
				// getBranches().
				Collections.sort(orderedBranches,
						new BranchCreationComparator());
				for (Branch branch : orderedBranches) {
					branch.upgradeTo50();
					processItemVersionsForBranch(branch, requests);
				}
				return requests;
			}
		};
		upgradeAction.execute();
	}

	/**
	 * Process the item versions for a single branch of an item.
	 * 
	 * @param branch
	 *            The branch to be processed.
	 * @param requests
	 *            List to which update requests should be added.
	 */
	private void processItemVersionsForBranch(Branch branch,
			List<AbstractResourceRequest> requests)
			throws ProductDefinitionException {
		Set<Uri> itemVersionUrisForBranch = QueryUtils
				.queryItemVersionsForBranch(branch.getAbsoluteBranchUri());

		// The predecessor walk starts at the tip, so a tip the query did not return stops the
		// whole item's action.
		if (!itemVersionUrisForBranch.contains(branch.getTipItemVersionUri())) {
			throw new ProductDefinitionInternalException(new PdError(
					ErrorDefinition.INTERNAL_ERROR_FOR_LOG, MessageFormat
							.format("The tip item version {0} for branch {1} was not found by query.", //$NON-NLS-1$
									branch.getTipItemVersionUri(), branch
											.getAbsoluteBranchUri())));
		}

		// Walk the predecessors from the tip so that the item versions are
		// ordered from oldest to newest.
		List<InternalItemVersionResource> orderedItemVersions = new ArrayList<InternalItemVersionResource>();
		List<Uri> itemVersionUrisToProcess = new ArrayList<Uri>();
		Set<Uri> processedUris = new HashSet<Uri>();
		itemVersionUrisToProcess.add(branch.getTipItemVersionUri());

		// The walk goes from the tip through predecessors, inserting each version at the front. A
		// tip C with predecessor B, whose predecessor is A, gives A, B, C. Predecessors outside
		// the branch query result are not followed. Versions not reachable from the tip are not
		// upgraded.
		while (!itemVersionUrisToProcess.isEmpty()) {
			InternalItemVersionResource itemVersion = ResourceUtils.getResource(
					itemVersionUrisToProcess.remove(0),
					ItemVersionResource.class);
			orderedItemVersions.add(0, itemVersion);
			// Frontside URIs are recorded because predecessor URIs are checked against this set,
			// which stops a version from being followed again once processed.
			processedUris.add(itemVersion.getFrontsideUri());

			for (Uri predecessorUri : itemVersion.getPredecessorUris()) {
				if (itemVersionUrisForBranch.contains(predecessorUri)
						&& !processedUris.contains(predecessorUri)
						&& !itemVersionUrisToProcess.contains(predecessorUri)) {
					itemVersionUrisToProcess.add(predecessorUri);
				}
			}
		}

		// Every mapping created for this branch uses the same branch point.
		Uri branchPointUri = branch.getVvcPoint();

		for (InternalItemVersionResource itemVersion : orderedItemVersions) {
			if (itemVersion.getObjectLiteral(RdfConstants.OSLC_CONFIG_MUTABLE,
					false) == null) {
				// The Immutable property changed from extension to OSLC. If an
				// item version does not specify a value in the new OSLC
				// property for immutability, read the old extension property
				// and migrate it to the new OSLC property for immutability. If
				// the old extension property is also not present the item
				// version is treated as mutable.
				Literal literal = itemVersion.getObjectLiteral(
						RdfConstants.PD_EXT_IMMUTABLE, false);
				boolean immutable = literal == null ? false : literal
						.getBoolean();
				itemVersion.removeStatements(RdfConstants.PD_EXT_IMMUTABLE);
				itemVersion.setImmutable(immutable);
			}

			// Allocate a version id for item versions that have none.
			if (itemVersion.getVersionId() == null) {
				// Missing ids are allocated in oldest-to-newest order because of the ordering
				// above.
				itemVersion.setVersionId(branch.getConceptResource()
						.allocateNextVersionId());
			}

			if (itemVersion.getObjectForSubjectAndPredicate(Uri.EMPTY,
					RdfConstants.PD_EXT_DIMENSIONS, false) == null) {
				// Item versions without dimensions get the point descriptor of
				// the branch.
				itemVersion.setPointDescriptor(branch.getPointDescriptor());
			}

			// Create a VVC mapping for the item version at the branch point.
			// The mapping is created immediately rather than queued with the update requests, so
			// it outlasts a failed attempt; a retried action or step reuses the point of the
			// mapping it created before instead of mapping the version again.
			Uri mappingPointUri = mappingPointForItemVersion.get(itemVersion.getFrontsideUri());
			if (mappingPointUri == null) {
				VvcMappingResource mapping = new VvcMappingResource();
				mapping.setPoint(branchPointUri);
				mapping.setConcept(itemVersion.getConceptUri());
				mapping.setVersion(itemVersion.getFrontsideUri());
				ResourceUtils.createResource(mapping);

				// Reload the created mapping by its URI.
				mapping = ResourceUtils.getResource(mapping.getFrontsideUri(),
						VvcMappingResource.class);
				mappingPointUri = mapping.getPoint();
				mappingPointForItemVersion.put(itemVersion.getFrontsideUri(), mappingPointUri);
			}

			// Set the VVC Mapping
			itemVersion.removeStatements(RdfConstants.VVC_FOREIGN_CONFIGURATION);
			// Any existing foreign configuration statements are replaced by a single one, taken
			// from the reloaded mapping's point.
			itemVersion.addStatementForObjectUri(
					RdfConstants.VVC_FOREIGN_CONFIGURATION, mappingPointUri);

			// Only audit is disabled here; TRS stays enabled for these updates.
			itemVersion.disableAudit();
			requests.add(new UpdateResourceRequest(itemVersion));
		}
	}
}
