package com.ibm.relm.ple.service.helper.compare;

import com.ibm.relm.ple.service.rtc.variability.Condition;
import com.ibm.relm.ple.service.rtc.variability.ConditionFactory;
import com.ibm.relm.ple.service.rtc.variability.ConfigurationVariables;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.ResourceComparison;
import com.ibm.relm.productdefapi.ResourceComparisonResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class supports post processing of {@link ResourceComparison} results when a variability 
 * condition has (or may have) been applied to one or both versions of a product.
 * 
 */
public class VariableInclusionPostProcessor extends ComparePostProcessor {

	/**
	 * The left configuration tests the first resource and the right configuration tests the
	 * second. Swapping them would swap the ADDED and REMOVED decisions.
	 */
	private final ConfigurationVariables leftConfig;
	private final ConfigurationVariables rightConfig;
	private final ConditionFactory conditionFactory;

	/**
	 * constructor for the class
	 * @param leftConfig the ConfigurationVariables for the left side of the comparison
	 * @param rightConfig the ConfigurationVariables for the right side of the comparison
	 * @param conditionFactory a ConditionFactory
	 */
	public VariableInclusionPostProcessor(ConfigurationVariables leftConfig, ConfigurationVariables rightConfig,
			ConditionFactory conditionFactory) {
		this.leftConfig = leftConfig;
		this.rightConfig = rightConfig;
		this.conditionFactory = conditionFactory;
	}


	/**
	 * Flattens the tree the same way as ItemVersionPostProcessor. The difference is that an
	 * ItemVersion comparison is first tested against both configurations, and may be dropped or
	 * rewritten before its children are pruned.
	 */
	@Override
	List<ResourceComparison> getChildren(ResourceComparison comparison, ResourceCache cache) {

		List<ResourceComparison> existingChildComparisons = comparison.getChildResourceComparisons();
		List<ResourceComparison> newChildComparisons = new ArrayList<ResourceComparison>();

		for (Iterator<ResourceComparison> iterator = existingChildComparisons.iterator(); iterator.hasNext();) {

			ResourceComparison childComparison = iterator.next();
			ResourcePair childPair = new ResourcePair(childComparison, cache);

			if (childPair.isEitherItemVersion()) {
				boolean shouldInclude = handleVariableInclusion(childComparison, childPair, cache);
				if (!shouldInclude)
					continue;
				// Runs after the inclusion decision, so descendants already cleared to one side by
				// removeChildren are then pruned and tested again with that side's URI null.
				pruneChildren(childComparison, cache);
				newChildComparisons.add(childComparison);
			} else {

				List<ResourceComparison> newChildList = getChildren(childComparison, cache);
				if (newChildList.isEmpty())
					continue;
				newChildComparisons.addAll(newChildList);
			}
		}
		return newChildComparisons;
	}

	/**
	 * Returns whether the comparison is kept. If both sides match, it is kept unchanged. If only
	 * one side matches, it is kept as REMOVED or ADDED with the other URI cleared. If neither side
	 * matches, it is dropped.
	 */
	private boolean handleVariableInclusion(ResourceComparison comparison, ResourcePair resourcePair, ResourceCache cache) {
		// (handleVariableInclusion is already known to have it's arguments in a correct pre-state)

		assert resourcePair.isEitherItemVersion() : "handleVariableInclusion should only be called on item version resource";

		// can't assume that the ResourceComparison contains a populated reference to the ItemVersionResource
		// need to get the left and right of the pair to assure that we use the correct artifact

		ItemVersionResource leftProduct = resourcePair.getLeftProductOrNull();
		ItemVersionResource rightProduct = resourcePair.getRightProductOrNull();

		assert leftProduct != null || rightProduct != null : "both itemVersions are null, should never happen";

		/* test if configuration includes product in definition */
		Condition leftCondition = conditionFactory.conditionFromItemVersion(leftProduct);
		// When only one side is an ItemVersion, the other product here is null and is passed to
		// the factory as null.
		Condition rightCondition = conditionFactory.conditionFromItemVersion(rightProduct);

		boolean leftMatches = leftConfig.testCondition(leftCondition);
		boolean rightMatches = rightConfig.testCondition(rightCondition);

		/*
		 * apply rules for comparison decision - should the comparison be included in the result,
		 * and if so, should the resource comparison be adjusted
		 */
		if (leftMatches && rightMatches)
			return true;

		if (leftMatches && !rightMatches) {
			/* Decision: set resource comparison to removed */
			comparison.setComparisonResult(ResourceComparisonResult.REMOVED);
			// Clearing the second URI makes the comparison agree with REMOVED, and any later
			// ResourcePair built from it sees no right resource.
			comparison.setSecondResourceUri(null);
			removeChildren(comparison, Side.RIGHT);
			return true;
		}

		if (!leftMatches && rightMatches) {
			/* Decision: set resource comparison to added */
			comparison.setComparisonResult(ResourceComparisonResult.ADDED);
			comparison.setFirstResourceUri(null);
			removeChildren(comparison, Side.LEFT);
			return true;
		}

		/* Decision: do not include this resource comparison */
		return false;
	}

	/**
	 * Marks every descendant, at any depth, as present only on the kept side. RIGHT clears second
	 * URIs and sets REMOVED; LEFT clears first URIs and sets ADDED.
	 */
	private static void removeChildren(ResourceComparison comparison, Side side) {

		List<ResourceComparison> childComparisons = comparison.getChildResourceComparisons();

		if (side.equals(Side.RIGHT)) {
			for (ResourceComparison childComparison : childComparisons) {
				childComparison.setSecondResourceUri(null);
				childComparison.setComparisonResult(ResourceComparisonResult.REMOVED);
				removeChildren(childComparison, side);
			}
			return;
		}

		if (side.equals(Side.LEFT)) {
			for (ResourceComparison childComparison : childComparisons) {
				childComparison.setFirstResourceUri(null);
				childComparison.setComparisonResult(ResourceComparisonResult.ADDED);
				removeChildren(childComparison, side);
			}
			return;
		}
	}
}
