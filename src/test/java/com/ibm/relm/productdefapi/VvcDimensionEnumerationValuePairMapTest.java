/*
 * Builds branches as VvcDimensionEnumerationValuePairMap instances from dimension-value pairs and
 * checks their names, equality and the one-value-per-dimension rule. A dimension is keyed by its
 * title and shared flag.
 */
package com.ibm.relm.productdefapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

/** A branch is named by its dimension values, formatted and ordered the same whatever order they were given in. */
public class VvcDimensionEnumerationValuePairMapTest {

	/**
	 * A shorthand pair with only a title, a shared flag and a value label, and no URIs.
	 */
	private static VvcDimensionEnumerationValuePair pair(String dimension, boolean shared, String value) {
		return new VvcDimensionEnumerationValuePair(new VvcDimensionKey(dimension, shared), value);
	}

	@Test
	public void theBranchNameListsDimensionsByTitleWithSharedOnesFirst() {
		VvcDimensionEnumerationValuePairMap branch = new VvcDimensionEnumerationValuePairMap();
		branch.addDimensionEnumerationValuePair(pair("Size", false, "Large"));
		branch.addDimensionEnumerationValuePair(pair("market", false, "Asia"));
		branch.addDimensionEnumerationValuePair(pair("Color", false, "Blue"));
		branch.addDimensionEnumerationValuePair(pair("Color", true, "Red"));
		// The pairs were added as Size, market, Color and then shared Color. The name puts shared
		// Color first and sorts the rest by title regardless of case, so market comes before Size,
		// and unshared entries get "(local)".
		assertEquals("Color: Red, Color (local): Blue, market (local): Asia, Size (local): Large", branch.getBranchName());

		VvcDimensionEnumerationValuePairMap same = new VvcDimensionEnumerationValuePairMap();
		// One pair here also carries dimension and value URIs, yet the two maps are equal, so
		// equality is judged without those URIs.
		same.setDimensionEnumerationValuePairs(Arrays.asList(pair("Color", true, "Red"), pair("Size", false, "Large"),
				new VvcDimensionEnumerationValuePair(new Uri("http://example.org/dimension"), new VvcDimensionKey("Color", false),
						new Uri("http://example.org/blue"), "Blue"), pair("market", false, "Asia")));
		assertEquals(branch, same);
		assertEquals(branch.getBranchName(), same.getBranchName());
	}

	@Test
	public void aBranchHoldsOneValuePerDimension() {
		VvcDimensionEnumerationValuePairMap branch = new VvcDimensionEnumerationValuePairMap();
		branch.addDimensionEnumerationValuePair(pair("Color", false, "Blue"));
		try {
			// The same title and the same shared flag make the same dimension key, so a second
			// value is refused.
			branch.addDimensionEnumerationValuePair(pair("Color", false, "Green"));
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			// A duplicate within the list is refused too, and the next assertion shows that the
			// earlier content is left unchanged.
			branch.setDimensionEnumerationValuePairs(Arrays.asList(pair("Size", false, "Large"), pair("Size", false, "Small")));
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertEquals("Color (local): Blue", branch.getBranchName());
		// Shared and local Color are different keys, so the map holds both.
		branch.addDimensionEnumerationValuePair(pair("Color", true, "Green"));
		assertEquals(2, branch.size());
	}
}
