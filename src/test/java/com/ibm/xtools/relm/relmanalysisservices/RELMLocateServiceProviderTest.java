/*
 * Checks the locate job on the stored sample. Elements are found by name pattern, or with
 * text=true by text in any of their values. Only * and ? act as wildcards and case is ignored, so
 * other regular expression characters match literally. The uris helper keeps the answer's order,
 * so an index in it picks the matching element.
 */
package com.ibm.xtools.relm.relmanalysisservices;

import static com.ibm.xtools.relm.relmanalysisservices.ImpactJobs.answer;
import static com.ibm.xtools.relm.relmanalysisservices.ImpactJobs.encoded;
import static com.ibm.xtools.relm.relmanalysisservices.ImpactJobs.sample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RELMLocateServiceProviderTest {

	private static List<Object> uris(List<Map<String, Object>> elements) {
		List<Object> uris = new ArrayList<Object>();
		for (Map<String, Object> element : elements) {
			uris.add(element.get("uri"));
		}
		return uris;
	}

	@Test
	public void elementsAreLocatedByNamePattern() throws Exception {
		String product = sample().get("product");
		List<Map<String, Object>> found = answer("locate?pattern=" + encoded("electric*"));

		// indexOf gives -1 when the product is missing, and get(-1) then fails the test with an
		// exception.
		Map<String, Object> element = found.get(uris(found).indexOf(product));
		assertEquals("Electric car", element.get("name"));
		assertEquals(List.of("http://jazz.net/ns/pd#ConfigurationVersion"), element.get("types"));
	}

	@Test
	public void elementsAreLocatedByTextInAnyOfTheirValues() throws Exception {
		String range = sample().get("range");
		// "charge" occurs only in the requirement's description, not in its title.
		List<Map<String, Object>> found = answer("locate?text=true&pattern=charge");

		assertEquals("Range", found.get(uris(found).indexOf(range)).get("name"));
		// None of the product's values holds "charge", so it is not found.
		assertFalse(found.toString(), uris(found).contains(sample().get("product")));
	}

	@Test
	public void onlyStarAndQuestionMarkAreWildcardsAndCaseIsIgnored() throws Exception {
		String product = sample().get("product");

		// Upper case, and ? standing for the final r, still find "Electric car".
		assertTrue(uris(answer("locate?pattern=" + encoded("ELECTRIC CA?"))).contains(product));
		// The dot is literal rather than any character, so "electric.car" finds nothing.
		assertTrue(uris(answer("locate?pattern=" + encoded("electric.car"))).isEmpty());
		// An unbalanced parenthesis is taken literally and finds nothing; the request still
		// answers 200.
		assertTrue(uris(answer("locate?pattern=" + encoded("(electric"))).isEmpty());
	}
}
