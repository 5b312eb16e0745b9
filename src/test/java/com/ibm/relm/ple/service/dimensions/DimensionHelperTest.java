/*
 * Exercises how item, configuration and dimension requests resolve the dimensions they name. A
 * dimension given by uri keeps that uri and gains a new value, unless a valueUri picks an existing
 * value. A uri the server does not know is refused, and nothing is created. The scopes listing
 * puts the shared scope first and the item's local scope second, with its dimensions only when
 * usedScopes names the item. A configuration takes a new dimension only when it is marked shared.
 */
package com.ibm.relm.ple.service.dimensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.relm.ple.service.Products;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.net.URLEncoder;
import java.util.UUID;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

/** Dimensions named in a request: existing ones are reused, unknown ones refused; scopes list shared dimensions first. */
public class DimensionHelperTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own name from a random
	 * UUID's letters, and no earlier dimension can match it.
	 */
	private final String dimension = "Paint" + UUID.randomUUID().toString().replaceAll("[^a-z]", "");

	/**
	 * Reads the tree again on each call and picks the direct child at the index.
	 */
	private static JSONObject child(BrowserSession session, String product, int index) throws Exception {
		return (JSONObject) ((JSONArray) Products.tree(session, product).get("children")).get(index);
	}

	/**
	 * The item's first branch dimension, holding its uri, valueUri and value.
	 */
	private static JSONObject branch(JSONObject item) {
		return (JSONObject) ((JSONArray) item.get("branchDimensions")).get(0);
	}

	@Test
	public void aKnownDimensionKeepsItsUriAndGetsANewOrTheNamedValue() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Boat");
		// The shared flag lets the later items reuse the dimension, and Red becomes its first
		// value.
		Products.createItem(admin, product, "Mast", "[{\"name\":\"" + dimension + "\",\"value\":\"Red\",\"shared\":\"shared\"}]");
		JSONObject red = branch(child(admin, product, 0));

		// Sail reuses the dimension by its uri but gives the new value Blue, which gets its own
		// valueUri.
		Products.createItem(admin, product, "Sail", "[{\"uri\":\"" + red.get("uri") + "\",\"name\":\"" + dimension + "\",\"value\":\"Blue\"}]");
		// With valueUri given, the text Ignored is not used, and Keel takes the existing Red
		// value.
		Products.createItem(admin, product, "Keel", "[{\"uri\":\"" + red.get("uri") + "\",\"valueUri\":\"" + red.get("valueUri") + "\",\"value\":\"Ignored\"}]");

		// Keel is child 0 and Sail is child 2, so the children appear as Keel, Mast, Sail.
		JSONObject keel = child(admin, product, 0);
		assertEquals(dimension + "=Red", keel.get("branchName"));
		assertEquals(red.get("valueUri"), branch(keel).get("valueUri"));
		JSONObject sail = branch(child(admin, product, 2));
		assertEquals(red.get("uri"), sail.get("uri"));
		assertEquals("Blue", sail.get("value"));
		assertNotEquals(red.get("valueUri"), sail.get("valueUri"));
	}

	@Test
	public void anUnknownDimensionIsRefusedAndNothingIsCreated() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Raft");

		// The uri is built from the per-run name, so the server has no such dimension.
		Answer refused = Products.createItem(admin, product, "Log", "[{\"uri\":\"" + RunningHost.url("vvc/dimensions/" + dimension) + "\",\"value\":\"Oak\"}]");

		assertEquals(refused.body, "ERROR", Products.json(refused).get("type"));
		// No children key shows that the item Log was not created either.
		assertNull(Products.tree(admin, product).get("children"));
	}

	@Test
	public void scopesListSharedFirstAndLocalDimensionsOnlyWhenUsed() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Canoe");
		// Neither dimension is marked shared, so both are local to the item; the second name is
		// the first plus Size.
		Products.createItem(admin, product, "Seat", "[{\"name\":\"" + dimension + "\",\"value\":\"Wide\"},{\"name\":\"" + dimension + "Size\",\"value\":\"Big\"}]");
		// The item's conceptUri is what the loadScopes request takes as itemUri and, below, as
		// usedScopes.
		String item = (String) child(admin, product, 0).get("conceptUri");
		String scopes = "ple/branch?method=loadScopes&itemUri=" + URLEncoder.encode(item, "UTF-8");

		JSONArray unused = Products.jsonArray(admin.get(scopes, null));
		JSONArray used = Products.jsonArray(admin.get(scopes + "&usedScopes=" + URLEncoder.encode(item, "UTF-8"), null));

		// Index 0 is the shared scope, which carries its dimensions even without usedScopes.
		assertEquals("shared", ((JSONObject) unused.get(0)).get("id"));
		assertTrue(((JSONObject) unused.get(0)).containsKey("dimensions"));
		assertEquals(item, ((JSONObject) unused.get(1)).get("id"));
		// The item's local scope comes without dimensions while usedScopes does not name the item.
		assertFalse(((JSONObject) unused.get(1)).containsKey("dimensions"));
		JSONArray local = (JSONArray) ((JSONObject) used.get(1)).get("dimensions");
		// Both local dimensions of Seat are listed, the plain name first.
		assertEquals(local.toString(), 2, local.size());
		assertEquals(dimension, ((JSONObject) local.get(0)).get("name"));
	}

	@Test
	public void aConfigurationTakesNoNewLocalDimension() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Ferry");
		String site = "{\"configVersionUri\":\"" + Products.resource(product) + "\"}";

		// Without the shared flag, the dimension would be local to the configuration, and the
		// service refuses that.
		Answer refused = admin.form("POST", "ple/edit_dimensions", "site", site, "dimensions", "[{\"name\":\"" + dimension + "\",\"value\":\"East\"}]");
		assertEquals("A branch cannot be created with a dimension that is local to a configuration.", Products.json(refused).get("summary"));
		// The refused edit left the product's configuration without a branch name.
		assertNull(Products.tree(admin, product).get("branchName"));

		admin.form("POST", "ple/edit_dimensions", "site", site, "dimensions", "[{\"name\":\"" + dimension + "\",\"value\":\"East\",\"shared\":\"shared\"}]");
		assertEquals(dimension + "=East", Products.tree(admin, product).get("branchName"));
	}
}
