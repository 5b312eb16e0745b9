package com.ibm.relm.ple.service.helper.compare;

import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.ResourceComparison;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.AbstractResource;

/**
 * This class wraps a pair of AbstractResource objects which refer to either side of a
 * ResourceComparison. The purpose of this class is to simplify logic to determine if
 * a comparison is between two ItemVersion artifacts to which variability can be applied.
 * 
 */
class ResourcePair {

	private final AbstractResource leftResource;
	private final AbstractResource rightResource;

	/**
	 * constructor method for the class
	 * @param comparison the ResourceComparison
	 * @param cache the ResourceCache
	 */
	public ResourcePair(ResourceComparison comparison, ResourceCache cache) {
		// A comparison may carry a null URI on one side; VariableInclusionPostProcessor clears one
		// for ADDED or REMOVED results. The resource on that side then stays null.
		this(comparison.getFirstResourceUri(), comparison.getSecondResourceUri(), cache);
	}

	/**
	 * constructor method for the class
	 * @param leftUri reference for left side of comparison
	 * @param rightUri reference for right side of comparison
	 * @param cache the ResourceCache
	 */
	public ResourcePair(Uri leftUri, Uri rightUri, ResourceCache cache) {

		// need to avoid calling getResource with a null value

		leftResource = leftUri == null ? null : cache.getResource(leftUri);
		// A null side fails every instanceof test below, so it never counts as an ItemVersion.
		rightResource = rightUri == null ? null : cache.getResource(rightUri);
	}

	/**
	 * indicates if either of the artifacts in the pair is an ItemVersion resource.
	 * @return false if both of the artifacts of this pair are not ItemVersion artifacts
	 */
	public boolean isEitherItemVersion() {
		// True when only one side is an ItemVersion, for example a null left side with an
		// ItemVersion on the right.
		if (leftResource instanceof ItemVersionResource || rightResource instanceof ItemVersionResource)
			return true;
		return false;
	}

	/**
	 * indicates if both of the artifacts in the pair is an ItemVersion resource.
	 * @return true if both of the artifacts of this pair are ItemVersion artifacts
	 */
	public boolean areBothItemVersion() {
		if (leftResource instanceof ItemVersionResource && rightResource instanceof ItemVersionResource)
			return true;
		return false;
	}

	/**
	 * retrieve the left resource of the pair
	 * @return the AbstractResource for the left side of the pair
	 */
	public AbstractResource getLeftResource() {
		return leftResource;
	}

	/**
	 * retrieve the right resource of the pair
	 * @return the AbstractResource for the right side of the pair
	 */
	public AbstractResource getRightResource() {
		return rightResource;
	}

	/**
	 * retrieve the left resource of the pair; if it is an ItemVersionResource
	 * @return the ItemVersionResource for the left side of the pair or null
	 */
	public ItemVersionResource getLeftProductOrNull() {
		// Returns null both for a missing side and for a side that is not an ItemVersion, so
		// callers cannot tell these two cases apart.
		return (leftResource instanceof ItemVersionResource) ?
				(ItemVersionResource) leftResource : null;
	}

	/**
	 * retrieve the right resource of the pair; if it is an ItemVersionResource
	 * @return the ItemVersionResource for the right side of the pair or null
	 */
	public ItemVersionResource getRightProductOrNull() {
		return (rightResource instanceof ItemVersionResource) ?
				(ItemVersionResource) rightResource : null;
	}
}
