/*
 * Gives callers a mutable version to work on within a configuration version. The constructor loads
 * the item version through the request cache. If it is immutable, the constructor checks it out
 * against the configuration version and records that it did so. When no item version URI is given,
 * nothing is loaded, and getVersionedResource returns the configuration version instead.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;

/**
 * Helper class that checks out an item version if it is immutable.
 * 
 * Ensures that the item version being worked on is mutable.
 */
class ItemVersionCheckOutHelper {

	private InternalConfigurationVersionResource configurationVersion = null;
	private InternalItemVersionResource itemVersion;
	/**
	 * This stays false when itemVersionUri is null, because neither assignment runs.
	 */
	private boolean wasCheckedOut;

	ItemVersionCheckOutHelper(InternalConfigurationVersionResource configurationVersion, Uri itemVersionUri,
			ResourceRequestCache resourceCache) throws ProductDefinitionException {

		this.configurationVersion = configurationVersion;

		if (itemVersionUri != null) {

			this.itemVersion = resourceCache.getResourceAndCache(itemVersionUri, ItemVersionResource.class);
			if (this.itemVersion.isImmutable()) {
				// The loaded immutable resource is replaced by the checked-out one, so both
				// getters return the version that came from the check-out.
				this.itemVersion = ItemVersionUtils.checkOutItemVersionUsingRequestCache(configurationVersion,
						null,
						this.itemVersion,
						null,
						false,
						null,
						resourceCache);
				this.wasCheckedOut = true;
			} else {
				this.wasCheckedOut = false;
			}
		}
	}

	AbstractVersionedResource getVersionedResource() {
		if (this.itemVersion == null) {
			return (this.configurationVersion);
		} else {
			return (this.itemVersion);
		}
	}

	InternalItemVersionResource getItemVersion() {
		return (this.itemVersion);
	}

	boolean wasCheckedOut() {
		return (this.wasCheckedOut);
	}
}
