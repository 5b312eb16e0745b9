/*
 * Orders dimension/enumeration-value pairs by dimension title using an ICU Collator, and for equal
 * titles places shared dimensions before non-shared ones.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.icu.text.Collator;
import com.ibm.relm.productdefapi.VvcDimensionEnumerationValuePair;
import com.ibm.relm.util.LocaleContext;

import java.util.Comparator;

/**
 * Comparator for {@link VvcDimensionEnumerationValuePair} implementations. 
 */
public class VvcDimensionEnumerationValuePairComparator implements Comparator<VvcDimensionEnumerationValuePair>
{
	/**
	 * The locale is read from the thread-local context once, when the comparator is built, so
	 * later locale changes on the thread do not affect it.
	 */
	private Collator collator = Collator.getInstance(LocaleContext.getFromThreadLocal());
	
	public VvcDimensionEnumerationValuePairComparator()
	{
	}
	
	@Override
	public int compare(
			VvcDimensionEnumerationValuePair object1,
			VvcDimensionEnumerationValuePair object2)
	{
		// Sort by dimension title.
		String formattedDimensionName1 = object1.getDimensionTitle();
		String formattedDimensionName2 = object2.getDimensionTitle();
		
		int result = collator.compare(formattedDimensionName1, formattedDimensionName2);
		// If the same dimension title, sort so that shared dimensions are at top.
		if (result == 0)
		{
			// Shared maps to 0 and non-shared to 1. Comparing a shared pair with a non-shared one
			// is 0 against 1, which returns a negative value and puts the shared pair first. Two
			// pairs with the same title and the same shared flag compare equal.
			Integer sharedValue1 = object1.isSharedDimension() ? 0 : 1;
			Integer sharedValue2 = object2.isSharedDimension() ? 0 : 1;
			
			return sharedValue1.compareTo(sharedValue2);
		}
		
		return result;
	}
}
