/*
 * Exercises the ple/update_tree form endpoint through browser sessions. Each test creates products
 * with the Products helper, posts the tree state, and looks up roots in the returned JSON array by
 * their pathSegment. The first test covers loaded paths and required roots under the favorites
 * filter. The second test first posts a SPARQL grouping to ple/config_grouping and then uses the
 * returned query URI as the filter.
 */
package com.ibm.relm.ple.service.tree;

import static org.junit.Assert.assertEquals;

import com.ibm.relm.ple.service.Products;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import org.junit.Test;

import standin.host.BrowserSession;

public class ProductTreeUpdateServiceTest {

	@Test
	public void refreshesLoadedPathsAndAddsRequiredRoots() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Tractor");
		Products.createItem(admin, product, "Plough", "[]");
		// The product is made in a second session, and the test expects it back with isFavorite
		// false and no children, as a root named in rootUrisInTree.
		String othersProduct = Products.create(new BrowserSession("alice"), "Harvester");

		// loadedPaths is a JSON object keyed by path segment, and rootUrisInTree is repeated once
		// per required URI.
		JSONArray roots = Products.jsonArray(admin.form("POST", "ple/update_tree", "loadedPaths", "{\"" + product + "\":true}", "filter", "favorites",
				"rootUrisInTree", Products.resource(othersProduct), "rootUrisInTree", Products.resource("configurationVersion_999999")));

		JSONObject loaded = root(roots, product);
		assertEquals("Plough", ((JSONObject) ((JSONArray) loaded.get("children")).get(0)).get("name"));
		JSONObject required = root(roots, othersProduct);
		assertEquals("Harvester", required.get("name"));
		assertEquals(Boolean.FALSE, required.get("isFavorite"));
		assertEquals(null, required.get("children"));
		// A requested root URI that matches no configuration version yields no root at all.
		assertEquals(null, root(roots, "configurationVersion_999999"));
	}

	@Test
	public void configurationGroupingGivesTheRoots() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Snowplough");
		Products.create(admin, "Snowmobile");
		JSONObject grouping = new JSONObject();
		grouping.put("name", "Ploughs");
		grouping.put("sparql", "SELECT ?version WHERE { ?version a <http://jazz.net/ns/pd#ConfigurationVersion> ; <http://purl.org/dc/terms/isVersionOf> ?product . "
				+ "?product <http://purl.org/dc/terms/title> ?title FILTER(str(?title) = \"Snowplough\") }");
		String query = (String) Products.json(admin.send("POST", "ple/config_grouping", "application/json", grouping.toString())).get("uri");

		JSONArray roots = Products.jsonArray(admin.form("POST", "ple/update_tree", "loadedPaths", "{}", "filter", query, "parameters", "{}"));

		// Only the Snowplough version passes the title filter, so the Snowmobile product is left
		// out.
		assertEquals(1, roots.size());
		assertEquals(product, ((JSONObject) roots.get(0)).get("pathSegment"));
	}

	/**
	 * Scans the roots in order and returns the first whose pathSegment matches, or null when none
	 * does, which the last assertion of the first test relies on.
	 */
	private static JSONObject root(JSONArray roots, String pathSegment) {
		for (Object root : roots) {
			if (pathSegment.equals(((JSONObject) root).get("pathSegment"))) {
				return (JSONObject) root;
			}
		}
		return null;
	}
}
