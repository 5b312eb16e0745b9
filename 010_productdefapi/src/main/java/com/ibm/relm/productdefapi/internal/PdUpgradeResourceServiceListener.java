/*
 * Upgrades the resource in each create or update request in place, before the request runs, by
 * passing it to every converter in a fixed list whose matches check accepts it. A static switch
 * shared by all instances turns the whole listener off, and after-request handling does nothing.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;

import java.util.Arrays;
import java.util.List;

/**
 * Perform upgrades of resources as needed before performing updates.
 * Used when upgrading product definition from one release to another.
 */
public class PdUpgradeResourceServiceListener implements IResourceServiceListener {
	
	/**
	 * Static, so enable() switches the listener on or off for every instance at once; it starts
	 * on.
	 */
	private static boolean enabled = true;
	private List<AbstractPdResourceUpgradeConverter> upgradeConverters;
	
	public PdUpgradeResourceServiceListener() {
		// Converters run in list order, so a later converter would see the changes made by an
		// earlier one.
		upgradeConverters = Arrays.asList(
				new upgradeDctermsTitle()
		);
	}
	
	@Override
	public void beforeRequest(AbstractResourceRequest resourceRequest)
			throws ProductDefinitionException {
		// If disabled, or not a CreateResourceRequest or UpdateResourceRequest, return immediately:
		if (!enabled || !(resourceRequest instanceof UpdateResourceRequest || resourceRequest instanceof CreateResourceRequest)) {
			return;
		}
		
		// The cast assumes each create or update request carries an AbstractPdRdfResource; any
		// other resource type throws ClassCastException here.
		AbstractPdRdfResource resource = (AbstractPdRdfResource)resourceRequest.getResource();
		for (AbstractPdResourceUpgradeConverter upgradeConverter : upgradeConverters) {
			if (upgradeConverter.matches(resource)) {
				upgradeConverter.upgradeResource(resource);
			}
		}
	}

	@Override
	public void afterRequest(AbstractResourceRequest resourceRequest)
			throws ProductDefinitionException {
	}

	public static void enable(boolean setting) {
		enabled = setting;
	}
	
	
	private static class upgradeDctermsTitle extends AbstractPdResourceUpgradeConverter {
		private upgradeDctermsTitle() {
			super(AbstractPdRdfResource.class);
		}
		@Override
		void upgradeResource(AbstractPdRdfResource resource) throws ProductDefinitionException {
			// The title and creator, contributor and modified upgrades apply to every matched
			// resource; the branches below add item-version-only or view-only steps, and a
			// resource that is neither gets only these two.
			resource.upgradeTitleFor403();
			resource.upgradeCreatorContributorModifiedFor403();
			if (resource instanceof InternalItemVersionResource) {
				InternalItemVersionResource itemVersion = (InternalItemVersionResource)resource;
				itemVersion.upgradePredecessorsFor403();
				itemVersion.upgradeViewsFor403();
			} else if (resource instanceof InternalViewResource) {
				InternalViewResource view = (InternalViewResource)resource;
				view.upgradeViewTypeFor403();
			}
		}
	}
}
