/*
 * Tests saved SPARQL groupings through two services, one returning configuration versions and one
 * returning item versions. Each test instance makes its resources under a random title, so the
 * title filter matches only what this run created. The same query text is previewed, saved and
 * then read back, deleted or found in the grouping list.
 */
package com.ibm.relm.ple.service;

import static org.junit.Assert.assertEquals;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.net.URLEncoder;
import java.util.UUID;

import org.junit.Test;

import standin.host.BrowserSession;

/** Groupings are saved queries whose results, configurations or products, the query engine finds. */
public class ConfigGroupingServiceTest {

	/**
	 * The UUID keeps only its lowercase letters. The title is unique per test instance and holds
	 * no quote or backslash, so it can go straight into a SPARQL string literal.
	 */
	private final String title = "Quad" + UUID.randomUUID().toString().replaceAll("[^a-z]", "");

	/**
	 * Template with one %s, the product title. It selects configuration versions whose product
	 * title equals it exactly, so the product whose title ends in "Other" must not match.
	 */
	private static final String CONFIGURATIONS = "SELECT ?version WHERE { ?version a <http://jazz.net/ns/pd#ConfigurationVersion> ; "
			+ "<http://purl.org/dc/terms/isVersionOf> ?product . ?product <http://purl.org/dc/terms/title> ?title FILTER(str(?title) = \"%s\") }";
	/**
	 * Template with one %s, an item title. It selects item versions whose title equals it exactly.
	 */
	private static final String PRODUCTS = "SELECT ?version WHERE { ?version a <http://jazz.net/ns/pd#ItemVersion> ; "
			+ "<http://purl.org/dc/terms/title> ?title FILTER(str(?title) = \"%s\") }";

	/**
	 * Calls previewGrouping with an empty parameter object ("%7B%7D" is an encoded "{}") and the
	 * encoded query, and returns the matches as a JSON array.
	 */
	private static JSONArray preview(BrowserSession session, String service, String sparql) throws Exception {
		return Products.jsonArray(session.get("ple/" + service + "?method=previewGrouping&parameters=%7B%7D&sparql=" + URLEncoder.encode(sparql, "UTF-8"), null));
	}

	/**
	 * Posts the grouping as a JSON body and returns the URI the service gives it. The get, delete
	 * and load calls later use that URI as the key.
	 */
	private static String save(BrowserSession session, String service, String name, String sparql) throws Exception {
		JSONObject grouping = new JSONObject();
		grouping.put("name", name);
		grouping.put("sparql", sparql);
		grouping.put("description", "saved by a test");
		return (String) Products.json(session.send("POST", "ple/" + service, "application/json", grouping.toString())).get("uri");
	}

	@Test
	public void aConfigurationGroupingIsSavedPreviewedAndDeleted() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, title);
		Products.create(admin, title + "Other");
		String sparql = String.format(CONFIGURATIONS, title);

		// Exactly one match, because str(?title) equality leaves out the product named title +
		// "Other".
		JSONArray members = preview(admin, "config_grouping", sparql);
		assertEquals(1, members.size());
		assertEquals(product, ((JSONObject) members.get(0)).get("pathSegment"));
		String uri = save(admin, "config_grouping", title, sparql);
		JSONObject saved = Products.json(admin.get("ple/config_grouping?method=getGrouping&queryUri=" + URLEncoder.encode(uri, "UTF-8"), null));
		assertEquals(sparql, saved.get("sparql"));
		assertEquals("Administrator", ((JSONObject) saved.get("creator")).get("name"));

		// After the delete, the loaded list is checked by plain substring, so the URI must not
		// appear anywhere in the body.
		admin.send("DELETE", "ple/config_grouping?queryUri=" + URLEncoder.encode(uri, "UTF-8"), "text/plain", "");
		assertEquals(false, admin.get("ple/config_grouping?method=loadGroupings", null).body.contains(uri));
	}

	@Test
	public void aProductGroupingPreviewsItemVersions() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		// The item is created under a holder product, so the random title that the query filters
		// on belongs to the item version.
		Products.createItem(admin, Products.create(admin, "Holder"), title, "[]");
		String sparql = String.format(PRODUCTS, title);

		JSONArray members = preview(admin, "product_grouping", sparql);
		assertEquals(1, members.size());
		assertEquals(title, ((JSONObject) members.get(0)).get("name"));
		String uri = save(admin, "product_grouping", title, sparql);
		assertEquals(true, admin.get("ple/product_grouping?method=loadGroupings", null).body.contains(uri));
	}
}
