/*
 * Checks the details, outgoing, incoming and typetree jobs of the impact analysis front service on
 * the stored sample product. The relations helper builds a job query from the element, an optional
 * context configuration and any link types, all URL-encoded. The related, part and linkNames
 * helpers reduce the JSON relations to names, URIs or link names. The tests show that relations
 * follow a product's links, can be limited by link type, and depend on the configuration given as
 * context.
 */
package com.ibm.xtools.relm.relmanalysisservices;

import static com.ibm.xtools.relm.relmanalysisservices.ImpactJobs.answer;
import static com.ibm.xtools.relm.relmanalysisservices.ImpactJobs.encoded;
import static com.ibm.xtools.relm.relmanalysisservices.ImpactJobs.sample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class RELMDataServicesProviderTest {

	private static final String HAS_PART = "http://purl.org/dc/terms/hasPart";

	/** The relations of the job on the element, in the product's configuration (or the given one). */
	private static List<Map<String, Object>> relations(String job, String element, String context, String... linkTypes) throws Exception {
		// Each URI is URL-encoded so its slashes, colons and '#' stay inside one parameter value.
		StringBuilder query = new StringBuilder(job + "?uri=" + encoded(element));
		// A null context leaves the parameter out, which the configuration test relies on.
		if (context != null) {
			query.append("&context=").append(encoded(context));
		}
		// Each link type becomes a repeated linkType parameter; with none the relations are not
		// limited, as the tests below show.
		for (String linkType : linkTypes) {
			query.append("&linkType=").append(encoded(linkType));
		}
		return answer(query.toString());
	}

	/** The far end of each relation (target of an outgoing one, source of an incoming one): its name -> the link's name. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> related(List<Map<String, Object>> relations, String end) {
		Map<String, Object> related = new HashMap<String, Object>();
		for (Map<String, Object> relation : relations) {
			// A later relation to an end of the same name replaces the earlier link name.
			related.put((String) ((Map<String, Object>) relation.get(end)).get("name"), relation.get("name"));
		}
		return related;
	}

	@SuppressWarnings("unchecked")
	private static String part(String product, String name) throws Exception {
		// Parts are found as the product's hasPart targets in its own configuration.
		for (Map<String, Object> relation : relations("outgoing", product, product, HAS_PART)) {
			Map<String, Object> target = (Map<String, Object>) relation.get("target");
			if (name.equals(target.get("name"))) {
				return (String) target.get("uri");
			}
		}
		// The test fails when the product has no part of that name.
		throw new AssertionError("No part " + name);
	}

	private static Set<Object> linkNames(List<Map<String, Object>> relations) {
		Set<Object> names = new HashSet<Object>();
		for (Map<String, Object> relation : relations) {
			names.add(relation.get("name"));
		}
		return names;
	}

	@Test
	public void detailsOfAStoredProductGiveItsNameAndTypes() throws Exception {
		String product = sample().get("product");
		// The product is its own context, as in the other tests here.
		List<Map<String, Object>> details = answer("details?uri=" + encoded(product) + "&context=" + encoded(product));

		// Exactly one entry, with the stored title as name and only the configuration version
		// type.
		assertEquals(details.toString(), 1, details.size());
		assertEquals("Electric car", details.get(0).get("name"));
		assertEquals(List.of("http://jazz.net/ns/pd#ConfigurationVersion"), details.get(0).get("types"));
	}

	@Test
	public void incomingAndOutgoingElementsAreTheProductsLinkedEnds() throws Exception {
		String product = sample().get("product");
		// Outgoing relations are named by their target and incoming ones by their source, so each
		// map is keyed by the far end.
		Map<String, Object> outgoing = related(relations("outgoing", product, product), "target");
		Map<String, Object> incoming = related(relations("incoming", product, product), "source");

		assertEquals("hasPart", outgoing.get("Engine"));
		assertEquals("hasPart", outgoing.get("Battery pack"));
		// The sample requirement's implementedBy link points at the product, so it is incoming and
		// named by its rdfs:label.
		assertEquals("implemented by", incoming.get("Range"));
	}

	@Test
	public void theLinkTypesOfTheImpactProfileLimitTheRelations() throws Exception {
		String product = sample().get("product");

		assertEquals(Map.of("Engine", "hasPart", "Battery pack", "hasPart"), related(relations("outgoing", product, product, HAS_PART), "target"));
		// The incoming implementedBy link is not a hasPart, so the limit leaves nothing.
		assertTrue(relations("incoming", product, product, HAS_PART).isEmpty());
	}

	@Test
	public void configurationVersionsAndBindingsCountOnlyInTheirConfiguration() throws Exception {
		String product = sample().get("product");
		String engine = part(product, "Engine");
		String otherConfiguration = product.substring(0, product.lastIndexOf('/') + 1) + "configurationVersion_0";

		// Without a context even the product's own hasPart links are not found.
		assertTrue(relations("outgoing", product, null).isEmpty());
		// In the other configuration the product has no incoming relations either.
		assertTrue(relations("incoming", product, otherConfiguration).isEmpty());
		// In the product's configuration the engine has a pd#binding link; outside it the binding
		// is dropped while pd#item remains.
		assertTrue(linkNames(relations("outgoing", engine, product)).contains("pd#binding"));
		Set<Object> outsideTheConfiguration = linkNames(relations("outgoing", engine, otherConfiguration));
		assertFalse(outsideTheConfiguration.contains("pd#binding"));
		assertTrue(outsideTheConfiguration.contains("pd#item"));
	}

	@Test
	public void typeTreeGivesEachArtifactsTypesWithTheirLabels() throws Exception {
		Map<String, String> sample = sample();
		// Two uri parameters make one list holding the types of both artifacts.
		List<Map<String, Object>> tree = answer("typetree?uri=" + encoded(sample.get("product")) + "&uri=" + encoded(sample.get("range")));

		Map<Object, Object> types = new HashMap<Object, Object>();
		for (Map<String, Object> entry : tree) {
			// Each entry is flattened to "type typeLabel" per artifact, so a second type for one
			// artifact would replace the first and break the final equality.
			types.put(entry.get("artifact"), entry.get("type") + " " + entry.get("typeLabel"));
			// Every entry must carry the same domain label.
			assertEquals("RELM Common Domain", entry.get("domainLabel"));
		}
		assertEquals(Map.of(sample.get("product"), "http://jazz.net/ns/pd#ConfigurationVersion pd#ConfigurationVersion",
				sample.get("range"), "http://open-services.net/ns/rm#Requirement Requirement"), types);
	}
}
