/*
 * Tests item creation under a product. A full request adds a child on a branch named after its
 * dimensions. A request without a title answers 409 with a summary and leaves the product with no
 * children.
 */
package com.ibm.relm.ple.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class CreateItemVersionServiceTest {

	@Test
	public void createsChildOnNewDimensionBranch() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Truck");

		// One dimension, Market=Europe, so the branch name read back must be "Market=Europe".
		Answer created = Products.createItem(admin, product, "Axle", "[{\"name\":\"Market\",\"value\":\"Europe\"}]");

		assertEquals(created.body, 200, created.status);
		JSONObject child = (JSONObject) ((JSONArray) Products.tree(admin, product).get("children")).get(0);
		// The path segment returned by the create call must match the one in the tree, which ties
		// the reply to the node actually added.
		assertEquals(Products.json(created).get("pathSegment"), child.get("pathSegment"));
		JSONObject axle = Products.json(admin.get("ple/get_resource_version?itemVersionUri=" + child.get("uri"), null));
		assertEquals("Axle", axle.get("name"));
		assertEquals("Market=Europe", axle.get("branchName"));
	}

	@Test
	public void titleIsRequiredAndNothingIsCreatedWithout() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Trailer");

		// The form leaves out "title" on purpose.
		Answer answer = admin.form("POST", "ple/create_item_version", "configVersionUri", Products.resource(product), "dimensions", "[]");

		assertEquals(answer.body, 409, answer.status);
		assertEquals("The required parameter \"title\" is missing from the request.", Products.json(answer).get("summary"));
		// A product without children has no "children" key at all, so null here shows nothing was
		// created.
		assertNull(Products.tree(admin, product).get("children"));
	}
}
