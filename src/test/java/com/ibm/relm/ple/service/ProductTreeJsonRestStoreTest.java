/*
 * Exercises the product tree request, which answers a configuration version as JSON with its name,
 * type and direct children. The request names its root either by a root path segment or by a
 * context configuration version and part, and is refused when it gives neither. The nested case
 * builds a configuration inside another, adds an item to the inner one, and reads the inner one
 * through the context that the outer tree reports for it.
 */
package com.ibm.relm.ple.service;

import static org.junit.Assert.assertEquals;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class ProductTreeJsonRestStoreTest {

	@Test
	public void showsProductWithItsChildren() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Car");
		Products.createItem(admin, product, "Engine", "[]");
		Products.createItem(admin, product, "Wheel", "[]");

		JSONObject tree = Products.tree(admin, product);

		assertEquals("Car", tree.get("name"));
		assertEquals("configVersion", tree.get("type"));
		List<Object> children = new ArrayList<Object>();
		// Each child made by createItem is reported with type product, and the list below expects
		// Engine before Wheel.
		for (Object child : (JSONArray) tree.get("children")) {
			children.add(((JSONObject) child).get("name"));
			assertEquals("product", ((JSONObject) child).get("type"));
		}
		assertEquals(Arrays.asList("Engine", "Wheel"), children);
	}

	@Test
	public void nestedConfigurationInItsPartContextShowsItsChildren() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String fleet = Products.create(admin, "Fleet");
		// Passing configVersionUri makes Truck a child configuration of Fleet rather than a new
		// top-level product.
		admin.form("POST", "ple/create_config_version", "title", "Truck", "dimensions", "[]", "configVersionUri", Products.resource(fleet));
		JSONObject truck = Sites.child(Products.tree(admin, fleet), "Truck");
		admin.form("POST", "ple/create_item_version", "configVersionUri", (String) truck.get("uri"), "title", "Cab", "dimensions", "[]");

		// Sites.subtree asks by contextConfigVersionUri and contextPartUri, so Truck is shown as
		// it sits inside Fleet.
		JSONObject tree = Sites.subtree(admin, truck);

		assertEquals("Truck", tree.get("name"));
		assertEquals(Arrays.asList("Cab"), Sites.names(tree));
	}

	@Test
	public void treeNeedsRootOrContext() throws Exception {
		// The request has neither rootPathSegment nor contextConfigVersionUri, and the service
		// answers it with status 409 and a summary.
		Answer answer = new BrowserSession("admin").get("ple/product_tree", null);

		assertEquals(answer.body, 409, answer.status);
		assertEquals("Missing required parameter. Must pass rootPathSegment or contextConfigVersionUri", Products.json(answer).get("summary"));
	}
}
