/*
 * Toggles a product in the user's favourites with form posts and reads the product tree's
 * favorites filter to see the effect. A child item version cannot be added and is refused with
 * 409.
 */
package com.ibm.relm.ple.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.team.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import standin.host.BrowserSession;

/** A user's favourites: configurations are added and removed; other versions are refused. */
public class FavoritesServiceTest {

	/**
	 * Collects the path segment of each product the tree lists under the filter. It uses a set, so
	 * order and duplicates do not affect the checks. It is package-visible.
	 */
	static Set<Object> listed(BrowserSession session, String filter) throws Exception {
		Set<Object> pathSegments = new HashSet<Object>();
		for (Object product : Products.jsonArray(session.get("ple/product_tree?filter=" + filter, null))) {
			pathSegments.add(((JSONObject) product).get("pathSegment"));
		}
		return pathSegments;
	}

	@Test
	public void configurationsAreRemovedAndAddedAgain() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Tandem");

		// A new product already counts as a favourite (isFavorite is true in the resource details
		// test), so it is removed first and then added back.
		assertEquals(200, admin.form("POST", "ple/favorites", "removeUri", Products.resource(product)).status);
		assertFalse(listed(admin, "favorites").contains(product));
		assertEquals(200, admin.form("POST", "ple/favorites", "addItemVersionUri", Products.resource(product)).status);
		assertTrue(listed(admin, "favorites").contains(product));
	}

	@Test
	public void anItemVersionIsNoFavorite() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Tricycle");
		Products.createItem(admin, product, "Saddle", "[]");
		JSONObject saddle = (JSONObject) ((com.ibm.team.json.JSONArray) Products.tree(admin, product).get("children")).get(0);

		// The child item's URI is refused with 409, and the item does not appear in the favourites
		// list.
		assertEquals(409, admin.form("POST", "ple/favorites", "addItemVersionUri", (String) saddle.get("uri")).status);
		assertFalse(listed(admin, "favorites").contains(saddle.get("pathSegment")));
	}
}
