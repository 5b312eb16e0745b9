/*
 * Rewrites a comparison's child list in place: a subclass builds the replacement through
 * getChildren, and pruneChildren stores it back on the comparison.
 */
package com.ibm.relm.ple.service.helper.compare;

import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.ResourceComparison;

import java.util.List;

/**
 * This class supports a post-processing step on the results of compareVersions
 * 
 */
public abstract class ComparePostProcessor {

	/**
	 * Returns the new child list, which may be empty.
	 */
	abstract List<ResourceComparison> getChildren(ResourceComparison comparison, ResourceCache cache);
	
	public void pruneChildren(ResourceComparison comparison, ResourceCache cache) {
		List<ResourceComparison> childResourceComparisons = getChildren(comparison, cache);
		// Replaces the existing children on the passed comparison itself.
		comparison.setChildResourceComparisons(childResourceComparisons);
	}
}
