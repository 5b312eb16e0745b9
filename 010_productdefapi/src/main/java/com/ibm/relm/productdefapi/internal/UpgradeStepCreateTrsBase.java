/*
 * Upgrade step that creates the base pages of the built-in tracked resource set. It gathers the
 * URIs of all resources of the tracked types, the built-in ontology, every VVC dimension except
 * time, and those dimensions' enumeration values. The URIs are split into pages of at most the
 * configured size, each page is linked to the next, and the TRS's last base is pointed at the
 * first page. The page creations and the TRS update are returned as one action's requests.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class UpgradeStepCreateTrsBase extends AbstractUpgradeStep {

	/**
	 * Resource types whose instances all become base members.
	 */
	private static final List<Uri> trackedTypes = Arrays.asList(
		RdfConstants.PD_RDF_TYPE_ITEM_VERSION,
		RdfConstants.PD_RDF_TYPE_CONFIGURATION_VERSION,
		RdfConstants.PD_RDF_TYPE_PART,
		RdfConstants.PD_EXT_RDF_TYPE_ENUMERATION
	);

	UpgradeStepCreateTrsBase() {
		super("5.0_CREATE_TRS_BASE", false);
	}

	@Override
	void performUpgrade() throws ProductDefinitionException {
		UpgradeAction upgradeAction = new UpgradeAction(this, "create TRS base") {
			@Override
			List<? extends AbstractResourceRequest> getResourceRequests() throws ProductDefinitionException {
				return createTrsBase();
			}
		};
		upgradeAction.execute();
	}

	List<? extends AbstractResourceRequest> createTrsBase() throws ProductDefinitionException {
		Set<Uri> uris = new HashSet<Uri>();
		for (Uri type : trackedTypes) {
			uris.addAll(QueryUtils.queryResourcesOfSpecifiedType(type));
		}
		uris.add(OntologyResource.getBuiltInOntologyResourceUri());
		VvcConfigurationSpaceResource configSpace = ResourceUtils.getResource(VvcAdminUtils.getVvcConfigurationSpaceUri(), VvcConfigurationSpaceResource.class);
		Set<Uri> dimensionUris = configSpace.getDimensionUris();
		// Removing the time dimension before both uses keeps it out of the members and out of the
		// enumeration value lookups below.
		dimensionUris.remove(RdfConstants.VVC_TIME_ORDER); // skip "time" enumeration values
		uris.addAll(dimensionUris);
		VvcApi vvcApi = ProductDefinitionUtils.getVvcApi();
		for (Uri dimensionUri : dimensionUris) {
			uris.addAll(vvcApi.getEnumerationValuesForDimension(dimensionUri));
		}
		if (uris.isEmpty()) {
			return Collections.emptyList(); // nothing to do
		}
		List<TrsBaseResource> trsBases = new ArrayList<TrsBaseResource>();
		int maximumMembersPerBase = ProductDefinitionProperties.getTrsMaximumMembersPerBase();
		TrsBaseResource currentTrsBase = null;
		int membersInCurrentBase = 0;
		for (Uri uri : uris) {
			// A new base starts when the current one is full; for example, 5 URIs with a maximum
			// of 2 give bases of 2, 2 and 1 members.
			if ((currentTrsBase == null) || (membersInCurrentBase >= maximumMembersPerBase)) {
				// either the first base, or we're out of room in the existing base
				currentTrsBase = new TrsBaseResource();
				currentTrsBase.setCreated();
				currentTrsBase.setCreatorIfNotAlreadySet();
				membersInCurrentBase = 0; // none yet
				trsBases.add(currentTrsBase);
			}
			currentTrsBase.addMember(uri);
			membersInCurrentBase++;
		}
		// IDs are allocated before linking because each next-page link uses the following base's
		// frontside URI.
		CounterResource.allocateIdsForResources(trsBases);
		for (int i = 1; i < trsBases.size(); i++) {
			// link to next page 
			TrsBaseResource previousBase = trsBases.get(i - 1);
			previousBase.setNextPage(trsBases.get(i).getFrontsideUri());
		}
		List<AbstractResourceRequest> requests = new ArrayList<AbstractResourceRequest>();
		requests.addAll(CreateResourceRequest.getCreateResourceRequests(trsBases));
		TrackedResourceSetResource trackedResourceSet = TrackedResourceSetResource.getBuiltInTrackedResourceSet();
		// trsBases is non-empty here because the ontology URI is always added, so index 0 exists.
		trackedResourceSet.setLastBase(trsBases.get(0).getFrontsideUri());
		requests.add(new UpdateResourceRequest(trackedResourceSet));
		return requests;
	}

}
