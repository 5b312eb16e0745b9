/*
 * Checks rules of the front service providers on the stored sample. Bindings to item versions are
 * followed only with a configuration context, and no property parameter yields every property. The
 * info provider's init rejects parameters that lack the request, and typetree answers for
 * artifacts past the first two hundred. The linked helper follows the first outgoing link of a
 * type, and sources collects the source URIs of an outgoing job's relations.
 */
package com.ibm.xtools.relm.relmanalysisservices;

import static com.ibm.xtools.relm.relmanalysisservices.ImpactJobs.answer;
import static com.ibm.xtools.relm.relmanalysisservices.ImpactJobs.encoded;
import static com.ibm.xtools.relm.relmanalysisservices.ImpactJobs.sample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.xtools.impactanalysis.impact.provider.AnalysisServicesException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class RELMProviderRulesTest {

	private static final String PARTS = "http://purl.org/dc/terms/hasPart";
	private static final String BINDING = "http://jazz.net/ns/pd#binding";

	/** The URI of the far end of the first outgoing link of the type from the element, in the configuration. */
	@SuppressWarnings("unchecked")
	private static String linked(String element, String linkType, String configuration) throws Exception {
		List<Map<String, Object>> relations = answer("outgoing?uri=" + encoded(element) + "&context=" + encoded(configuration) + "&linkType=" + encoded(linkType));
		// Index 0 is taken, so a missing link fails with an index exception.
		return (String) ((Map<String, Object>) relations.get(0).get("target")).get("uri");
	}

	@SuppressWarnings("unchecked")
	private static Set<Object> sources(String query) throws Exception {
		Set<Object> sources = new HashSet<Object>();
		// The explicit type argument makes answer return a list the loop can walk.
		for (Map<String, Object> relation : ImpactJobs.<List<Map<String, Object>>> answer(query)) {
			sources.add(((Map<String, Object>) relation.get("source")).get("uri"));
		}
		return sources;
	}

	@Test
	public void itemVersionsAreFollowedOnlyInAConfigurationContext() throws Exception {
		String product = sample().get("product");
		String part = linked(product, PARTS, product);
		// The part's binding leads to its item version, found because the product is the context.
		String itemVersion = linked(part, BINDING, product);
		String both = "outgoing?uri=" + encoded(part) + "&uri=" + encoded(itemVersion);

		// Without a context only the part has outgoing relations, and the item version's are not
		// followed.
		assertEquals(Set.of(part), sources(both));
		// With the product as context both the part and the item version appear as sources.
		assertEquals(Set.of(part, itemVersion), sources(both + "&context=" + encoded(product)));
	}

	@Test
	public void noRequestedPropertyMeansEveryProperty() throws Exception {
		String product = sample().get("product");
		Map<String, List<Map<String, String>>> answer = answer("properties?uri=" + encoded(product) + "&uri=" + encoded(product));

		// The same URI asked twice gives one answer entry.
		assertEquals(answer.toString(), 1, answer.size());
		Map<String, String> properties = answer.get(product).get(0);
		// Eleven properties come back when none is requested.
		assertEquals(properties.toString(), 11, properties.size());
		assertEquals(product, properties.get("serverUri"));
		assertEquals("Electric car", properties.get("longName"));
		assertEquals("domain", properties.get("appName"));
		assertEquals("false", properties.get("isMainElement"));
		assertTrue(properties.containsKey("localUri"));
	}

	@Test
	public void infoProviderNeedsItsServiceUrlAndTheRequest() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		// The first pass runs with no parameters, the second with INFO_SERVICE_URL alone, and both
		// must fail, so the URL alone is not enough.
		for (int i = 0; i < 2; i++) {
			try {
				new RELMInfoServiceProvider().init(parameters);
				fail("init accepted " + parameters);
			} catch (AnalysisServicesException e) {
				assertEquals("No compatible parameter for RELMInfoServiceProvider", e.getMessage());
			}
			parameters.put("INFO_SERVICE_URL", "http://localhost/relm/impactanalysis/image");
		}
	}

	@Test
	public void typeTreeCoversArtifactsBeyondTheFirstTwoHundred() throws Exception {
		Map<String, String> sample = sample();
		StringBuilder query = new StringBuilder("typetree?uri=" + encoded(sample.get("range")));
		// 249 unknown URNs between the two sample URIs put the product at position 251, past the
		// first two hundred.
		for (int i = 0; i < 249; i++) {
			query.append("&uri=urn:x:").append(i);
		}
		query.append("&uri=").append(encoded(sample.get("product")));

		Set<Object> artifacts = new HashSet<Object>();
		for (Map<String, Object> entry : ImpactJobs.<List<Map<String, Object>>> answer(query.toString())) {
			artifacts.add(entry.get("artifact"));
		}
		// The unknown URNs give no entries, so only the two sample artifacts remain.
		assertEquals(Set.of(sample.get("range"), sample.get("product")), artifacts);
	}
}
