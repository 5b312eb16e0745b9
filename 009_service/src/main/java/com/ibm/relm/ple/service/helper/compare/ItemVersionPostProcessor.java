package com.ibm.relm.ple.service.helper.compare;

import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.ResourceComparison;
import com.ibm.relm.util.New;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class supports post processing of {@link ResourceComparison} results that return the
 * front service UI enabled view (where ItemVersion resources are not exposed)
 * 
 */
public class ItemVersionPostProcessor extends ComparePostProcessor {

	private ItemVersionPostProcessor() {
		/* No other instances of ItemVersionPostProcessor should be created */
	}

	public static final ItemVersionPostProcessor INSTANCE;

	static {
		INSTANCE = new ItemVersionPostProcessor();
		List<ItemVersionPostProcessor> list = New.arrayList(1);
		list.add(INSTANCE);
	}


	/**
	 * Keeps only comparisons where either side is an ItemVersion. A non-ItemVersion node is
	 * dropped, and the ItemVersion descendants found under it are lifted into this list in its
	 * place.
	 */
	@Override
	List<ResourceComparison> getChildren(ResourceComparison comparison, ResourceCache cache) {

		List<ResourceComparison> existingChildComparisons = comparison.getChildResourceComparisons();
		List<ResourceComparison> newChildComparisons = new ArrayList<ResourceComparison>();

		for (Iterator<ResourceComparison> iterator = existingChildComparisons.iterator(); iterator.hasNext();) {

			ResourceComparison childComparison = iterator.next();
			ResourcePair childPair = new ResourcePair(childComparison, cache);

			// An ItemVersion comparison stays where it is, and its own subtree is pruned by the
			// same rule before it is added.
			if (childPair.isEitherItemVersion()) {
				pruneChildren(childComparison, cache);
				newChildComparisons.add(childComparison);
			} else {

				List<ResourceComparison> newChildList = getChildren(childComparison, cache);
				// A non-ItemVersion child with no ItemVersion below it contributes nothing and
				// vanishes from the result.
				if (newChildList.isEmpty())
					continue;
				newChildComparisons.addAll(newChildList);
			}
		}
		return newChildComparisons;
	}
}
