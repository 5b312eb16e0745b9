/*
 * Upgrade step that builds chains of configuration versions from existing item versions. The query
 * returns sets of item version URIs, and each set is handled in its own action, sorted oldest
 * first by creation date. In each set, the first item version gets a newly created configuration
 * version, and each later one gets a copy of the previous configuration version. Every
 * configuration version is bound to its main part and to parts reached through bound item
 * versions, and the results are collected in one request cache per set.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.PinMode;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class UpgradeStepCreateConfigurationVersions extends AbstractUpgradeStep {

	/**
	 * Orders item versions by creation date, earliest first; if reading a date throws, the
	 * exception is logged and the pair counts as equal, so the sort still finishes.
	 */
	private static class ItemVersionCreationComparator implements Comparator<InternalItemVersionResource>, Serializable {
		private static final long serialVersionUID = 1L;
		public int compare(InternalItemVersionResource itemVersion1,
				InternalItemVersionResource itemVersion2) {
			try {
				Date created1 = itemVersion1.getCreated();
				Date created2 = itemVersion2.getCreated();
				return created1.compareTo(created2);
			} catch (ProductDefinitionException exception) {
				exception.log();
				return 0;
			}
		}
	}

	UpgradeStepCreateConfigurationVersions() {
		super("5.0_CREATE_CONFIGURATION_VERSIONS", false);
	}
	
	@Override
	void performUpgrade() throws ProductDefinitionException {
		// The map keys are not used; only the value sets, each processed as one chain, matter
		// here.
		Map<Uri, Set<Uri>> itemVersionsForItem = this.queryItemVersionsRequiringConfigurationsForUpgrade();
		for (Set<Uri> itemVersionUris : itemVersionsForItem.values()) {
			this.processItemVersions(itemVersionUris);
		}
		this.reportResourcesCreated();
	}

	private Map<Uri, Set<Uri>> queryItemVersionsRequiringConfigurationsForUpgrade()
			throws ProductDefinitionException {
		ProductDefinitionUtils.startApiOperationWithoutVvc(ProductDefinitionUtils.getAdminHttpClient(), "UpgradeStepCreateConfigurationVersions.queryItemVersionsRequiringConfigurationsForUpgrade", null);
		try {
			return QueryUtils.queryItemVersionsRequiringConfigurationsForUpgrade();
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();
		}
	}
	
	private void processItemVersions(final Set<Uri> itemVersionUris) throws ProductDefinitionException {
		UpgradeAction upgradeAction = new UpgradeAction(this, "Create configuration versions") {
			@Override
			List<? extends AbstractResourceRequest> getResourceRequests()
					throws ProductDefinitionException {
				List<InternalItemVersionResource> itemVersions = getOrderedItemVersions(itemVersionUris);
				// One cache serves the whole set, so later iterations read the parts and resources
				// recorded by earlier ones, and its requests become the action's result.
				ResourceRequestCache resourceRequestCache = new ResourceRequestCache(null, null);
				InternalConfigurationVersionResource predecessorConfigurationVersion = null;
				for (InternalItemVersionResource itemVersion : itemVersions) {
					// Each result becomes the predecessor for the next, newer item version, so
					// versions in the chain are copied in creation order.
					InternalConfigurationVersionResource configurationVersion = createConfigurationVersion(itemVersion, predecessorConfigurationVersion, resourceRequestCache);
					predecessorConfigurationVersion = configurationVersion;
				}
				return new ArrayList<AbstractResourceRequest>(resourceRequestCache.getRequests());
			}
		};
		upgradeAction.execute();
	}

	List<InternalItemVersionResource> getOrderedItemVersions(
			Set<Uri> itemVersionUris) throws ProductDefinitionException {
		List<InternalItemVersionResource> itemVersions = new ArrayList<InternalItemVersionResource>(itemVersionUris.size());
		for (Uri itemVersionUri : itemVersionUris) {
			itemVersions.add(ResourceUtils.getResource(itemVersionUri, ItemVersionResource.class));
		}
		Collections.sort(itemVersions, new ItemVersionCreationComparator());
		return itemVersions;
	}

	private InternalConfigurationVersionResource createConfigurationVersion(
			InternalItemVersionResource itemVersion,
			InternalConfigurationVersionResource predecessorConfigurationVersion,
			ResourceRequestCache resourceRequestCache) throws ProductDefinitionException {
		InternalConfigurationVersionResource configurationVersion;
		// This title-only instance is only an input, because both branches below replace the
		// variable with the configuration version they return.
		configurationVersion = new ConfigurationVersionResource(itemVersion.getTitle());
		configurationVersion.setImmutable(itemVersion.isImmutable());
		configurationVersion.setCreatedByUpgrade();
		Map<VvcDimensionResource, VvcEnumerationValueResource> dimensionsAndValues = itemVersion.getPointDescriptor().getDimensionsAndValues();
		InternalPartResource part = null;
		// The first item version in the chain creates the configuration version and a new part for
		// the item version, and records that part on it.
		if (predecessorConfigurationVersion == null) {
			configurationVersion = ConfigurationVersionUtils.createConfigurationVersionUsingRequestCache(null, configurationVersion, dimensionsAndValues, resourceRequestCache);
			part = ConfigurationVersionUtils.createPartUsingRequestCache(configurationVersion, null, itemVersion, resourceRequestCache);
			configurationVersion.addPartUri(part.getFrontsideUri());
		} else {
			// Later item versions copy the predecessor with this item version's dimension values,
			// and the copy's first part URI is taken as the main part; next() throws if the copy
			// has no part URIs.
			configurationVersion = ConfigurationVersionUtils.copyConfigurationVersion(predecessorConfigurationVersion, dimensionsAndValues, itemVersion.isImmutable(), null, resourceRequestCache);
			Uri partUri = configurationVersion.getPartUris().iterator().next();
			part = resourceRequestCache.getResourceAndCache(partUri, PartResource.class);
		}
		configurationVersion.setBaselineName(itemVersion.getObjectLiteralString(RdfConstants.PD_EXT_FIRST_SNAPSHOT_NAME, false)); // use the name of the original snapshot (if any)
		Set<Uri> processedPartUris = new HashSet<Uri>();
		Uri itemVersionUri = itemVersion.getFrontsideUri();
		// The binding starts unpinned and is version-pinned only when the VVC lookup selects a
		// different version; for example, if the lookup returns a newer version of the same
		// concept, this binding is pinned to the older item version URI.
		PartBinding binding = new PartBindingToItemVersion(part, PinMode.UNPINNED, itemVersionUri);
		Map<Uri, Uri> versionForConceptCache = new HashMap<Uri,Uri>();
		Uri vvcSelectedVersionUri = getVersionUriSelectedByVvc(configurationVersion, itemVersion.getConceptUri(), versionForConceptCache, resourceRequestCache);
		if (!(itemVersionUri.equals(vvcSelectedVersionUri))) {
			binding.setPinMode(PinMode.VERSION_PINNED);
			binding.setVvcForeignConfigurationUri(itemVersion.getVvcForeignConfigurationUri());
		}
		// Clearing first drops bindings carried over from a copied predecessor, so the list holds
		// only bindings built for this item version.
		configurationVersion.removeAllBindings();
		configurationVersion.addBinding(binding);
		processedPartUris.add(part.getFrontsideUri());
		List<Uri> partUrisToProcess = new ArrayList<Uri>();
		partUrisToProcess.addAll(itemVersion.getPartUris());
		// Breadth-first walk over the part tree. processedPartUris, which already holds the main
		// part, keeps any part from being bound twice. A part with no bound item version gets no
		// binding and queues no children.
		while (!(partUrisToProcess.isEmpty())) {
			Uri partUri = partUrisToProcess.remove(0);
			if (!(processedPartUris.add(partUri))) {
				continue;
			}
			part = resourceRequestCache.getResourceAndCache(partUri, PartResource.class);
			Uri boundVersionUri = part.getBoundItemVersionUri();
			if (boundVersionUri != null) {
				InternalItemVersionResource boundItemVersion = resourceRequestCache.getResourceAndCache(boundVersionUri, ItemVersionResource.class);
				vvcSelectedVersionUri = getVersionUriSelectedByVvc(configurationVersion, boundItemVersion.getConceptUri(), versionForConceptCache, resourceRequestCache);
				binding = new PartBindingToItemVersion(part, PinMode.UNPINNED, boundVersionUri);
				if (!(boundVersionUri.equals(vvcSelectedVersionUri))) {
					binding.setPinMode(PinMode.VERSION_PINNED);
					binding.setVvcForeignConfigurationUri(boundItemVersion.getVvcForeignConfigurationUri());
				}
				configurationVersion.addBinding(binding);
				// The contains check keeps known parts out of the queue, but a part can still be
				// queued twice before it is processed, which the add check above catches.
				for (Uri childPartUri : boundItemVersion.getPartUris()) {
					if (!(processedPartUris.contains(childPartUri))) {
						partUrisToProcess.add(childPartUri);
					}
				}
			}
		}
		return configurationVersion;
	}

	/**
	 * Looks up the version selected by the configuration version's VVC configuration and memoizes
	 * it per concept; because containsKey is checked rather than get, a null result is cached too
	 * and not queried again.
	 */
	Uri getVersionUriSelectedByVvc(
			InternalConfigurationVersionResource configurationVersion,
			Uri conceptUri, Map<Uri, Uri> versionForConceptCache, ResourceRequestCache resourceRequestCache)
			throws ProductDefinitionException {
		if (versionForConceptCache.containsKey(conceptUri)) {
			return versionForConceptCache.get(conceptUri);
		}
		Uri vvcConfigurationUri = configurationVersion.getVvcConfigurationUri();
		// pass cached resources, but no item or resource locks
		Uri versionUri = ProductDefinitionUtils.getVvcApi().getVersionForConceptAndVvcConfiguration(conceptUri, vvcConfigurationUri, resourceRequestCache.getCachedResourceUris());
		versionForConceptCache.put(conceptUri, versionUri);
		return versionUri;
	}

}
