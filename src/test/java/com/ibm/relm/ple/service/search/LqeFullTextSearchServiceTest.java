/*
 * Each test instance makes a random token so that only its own titles match its searches. search
 * GETs ple/lqe_full_text_search and requires status 200, values collects one key of each hit into
 * a set, and products creates a "Holder" product with numbered items. The timestamp parameter
 * decides whether a query reuses a cached search or runs anew. The tests cover paging and total
 * counts, type filters and type summaries, decorated product titles, SPARQL queries, and a request
 * that has no query.
 */
package com.ibm.relm.ple.service.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.relm.ple.service.Products;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

/** The artifact picker's full-text search: wildcard on the last word, paging from one cached search, type filters. */
public class LqeFullTextSearchServiceTest {

	private static final String PRODUCT = "http://jazz.net/ns/pd#Item";

	/**
	 * Only the lowercase letters of the UUID (a to f) survive the replace, and the "Tok" prefix
	 * keeps the token from being empty.
	 */
	private final String token = "Tok" + UUID.randomUUID().toString().replaceAll("[^a-z]", "");

	private static JSONObject search(BrowserSession session, String query) throws Exception {
		Answer answer = session.get("ple/lqe_full_text_search?" + query, null);
		assertEquals(answer.body, 200, answer.status);
		return Products.json(answer);
	}

	private static Set<Object> values(JSONArray objects, String key) {
		Set<Object> values = new HashSet<Object>();
		for (Object object : objects) {
			values.add(((JSONObject) object).get(key));
		}
		return values;
	}

	/**
	 * With count 2 the items are titled token+"part0" and token+"part1".
	 */
	private String products(BrowserSession admin, int count) throws Exception {
		String product = Products.create(admin, "Holder");
		for (int i = 0; i < count; i++) {
			Products.createItem(admin, product, token + "part" + i, "[]");
		}
		return product;
	}

	@Test
	public void pagesOfOneTimestampComeFromTheSameSearch() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = products(admin, 5);

		// With five hits and pages of two, page 2 holds the third and fourth hits, so it is full.
		JSONObject second = search(admin, "q=" + token + "&timestamp=1&pageSize=2&pageNumber=2");
		assertEquals(2, ((JSONArray) second.get("hits")).size());
		// A sixth item appears after the search for timestamp 1 has run.
		Products.createItem(admin, product, token + "part5", "[]");
		// Page 3 of timestamp 1 holds the fifth hit, but not part5, because it reuses the search
		// cached under that timestamp.
		JSONObject third = search(admin, "q=" + token + "&timestamp=1&pageSize=2&pageNumber=3");
		assertFalse(((JSONArray) third.get("hits")).isEmpty());
		assertFalse("the cached search", values((JSONArray) third.get("hits"), "title").contains(token + "part5"));

		// A new timestamp searches anew and counts all six hits exactly.
		JSONObject all = search(admin, "q=" + token + "&timestamp=2");
		assertEquals(6L, ((Number) all.get("totalCount")).longValue());
		assertEquals(false, all.get("isFuzzyTotal"));
		JSONObject fresh = search(admin, "q=" + token + "&timestamp=3&pageSize=1");
		assertEquals(1, ((JSONArray) fresh.get("hits")).size());
		// A new search with a page size of one loads only part of the hits, so its total is marked
		// fuzzy.
		assertEquals("only part of the hits are loaded for a first small page", true, fresh.get("isFuzzyTotal"));
	}

	@Test
	public void filteredTypesAreLeftOutOrKeptAndStillCounted() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		Products.create(admin, token + "car");
		products(admin, 2);
		// filteredTypes is a JSON array of type URIs, URL-encoded.
		String filter = "filteredTypes=" + java.net.URLEncoder.encode("[\"" + PRODUCT + "\"]", "UTF-8");

		// By default hits of a filtered type are left out, and in the type summaries only that
		// type has enabled false.
		JSONObject ignored = search(admin, "q=" + token + "&timestamp=1&" + filter);
		assertFalse(values((JSONArray) ignored.get("hits"), "rdfType").contains(PRODUCT));
		assertFalse(((JSONArray) ignored.get("hits")).isEmpty());
		for (Object type : (JSONArray) ignored.get("types")) {
			JSONObject summary = (JSONObject) type;
			assertEquals(summary.toString(), !PRODUCT.equals(summary.get("value")), summary.get("enabled"));
		}
		// With filterTypesIgnore=false only the filtered type is kept: one rdfType over two hits.
		JSONObject only = search(admin, "q=" + token + "&timestamp=2&filterTypesIgnore=false&" + filter);
		assertEquals(values((JSONArray) only.get("hits"), "rdfType").toString(), 1, values((JSONArray) only.get("hits"), "rdfType").size());
		assertEquals(2, ((JSONArray) only.get("hits")).size());
		// filterProducts=true leaves out every hit marked isForProductTree.
		JSONObject noProducts = search(admin, "q=" + token + "&timestamp=3&filterProducts=true");
		assertFalse(values((JSONArray) noProducts.get("hits"), "isForProductTree").contains(true));

		// typesOnly answers an array of type labels with counts, e.g. "Product (2)".
		Answer types = admin.get("ple/lqe_full_text_search?typesOnly=true&timestamp=4&q=" + token, null);
		JSONArray labels = Products.jsonArray(types);
		assertTrue(types.body, values(labels, "label").contains("Product (2)"));
		// Each label must sort strictly before the next, so the labels are ascending and none
		// repeats.
		for (int i = 1; i < labels.size(); i++) {
			assertTrue(types.body, ((String) ((JSONObject) labels.get(i - 1)).get("label")).compareTo((String) ((JSONObject) labels.get(i)).get("label")) < 0);
		}
	}

	@Test
	public void productHitsAreItemVersionsWithDecoratedTitles() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = products(admin, 1);
		JSONObject item = (JSONObject) ((JSONArray) Products.tree(admin, product).get("children")).get(0);

		// With decorateProductTitles the hit is the item version from the tree, and its text gets
		// a count in parentheses, e.g. "part0 (1)".
		JSONArray hits = (JSONArray) search(admin, "q=" + token + "&timestamp=1&decorateProductTitles=true").get("hits");

		assertEquals(hits.toString(), 1, hits.size());
		JSONObject hit = (JSONObject) hits.get(0);
		assertEquals(item.get("uri"), hit.get("uri"));
		assertEquals(token + "part0 (1)", hit.get("text"));
	}

	@Test
	public void otherQueriesOfOneTimestampAreSearchedAnew() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		// Both queries use the token as their timestamp, yet the second gets its own hits, so a
		// different query is not answered from the cache.
		for (String title : new String[] { "first", "second" }) {
			Products.create(admin, token + title);
			// Selects subjects whose title equals the created product's title exactly.
			String sparql = "SELECT ?s WHERE { ?s <http://purl.org/dc/terms/title> ?t FILTER(STR(?t) = \"" + token + title + "\") }";
			JSONArray hits = (JSONArray) search(admin, "timestamp=" + token + "&sparql=" + java.net.URLEncoder.encode(sparql, "UTF-8")).get("hits");
			assertEquals(hits.toString(), Collections.singleton(token + title), values(hits, "title"));
		}
	}

	@Test
	public void aSearchNeedsTextOrAQuery() throws Exception {
		Answer answer = new BrowserSession("admin").get("ple/lqe_full_text_search?timestamp=1", null);
		// A request without q or sparql answers this summary.
		assertEquals("The required parameter `q` or `sparql` is missing.", Products.json(answer).get("summary"));
	}
}
