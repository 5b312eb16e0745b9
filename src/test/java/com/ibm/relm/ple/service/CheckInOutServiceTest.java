/*
 * Tests check-in and check-out of item versions in a product's context. check_in makes a version
 * immutable. check_out with the context makes the next version, which is changeable, under a new
 * uri but at the same part. The second test checks that checking out a parent keeps its child at
 * the child's latest version. atSite sends a tree node's own uri and context, and onlyChild reads
 * the product's first child.
 */
package com.ibm.relm.ple.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.util.Arrays;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class CheckInOutServiceTest {

	@Test
	public void checkInFreezesVersionAndCheckOutMakesNextVersionInContext() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Crane");
		Products.createItem(admin, product, "Hook", "[]");
		// Captured before any change, so the later comparisons measure the check-out against the
		// first version.
		JSONObject hook = onlyChild(admin, product);

		Answer checkIn = admin.form("POST", "ple/check_in", "itemVersionUri", (String) hook.get("uri"));
		JSONObject checkedIn = onlyChild(admin, product);
		// The context arguments place the new version at the hook's part in the product.
		Answer checkOut = admin.form("POST", "ple/check_out", "itemVersionUri", (String) hook.get("uri"),
				"contextConfigVersionUri", Products.resource(product), "contextPartUri", (String) hook.get("contextPartUri"));
		JSONObject checkedOut = onlyChild(admin, product);

		assertEquals(checkIn.body, 200, checkIn.status);
		assertEquals(Boolean.TRUE, checkedIn.get("isImmutable"));
		assertEquals(checkOut.body, 200, checkOut.status);
		assertEquals(Boolean.FALSE, checkedOut.get("isImmutable"));
		assertEquals("2", checkedOut.get("version"));
		// Check-out gives version 2 a new uri, while the contextPartUri stays the same.
		assertNotEquals(hook.get("uri"), checkedOut.get("uri"));
		assertEquals(hook.get("contextPartUri"), checkedOut.get("contextPartUri"));
	}

	@Test
	public void checkOutOfAParentKeepsItsChildAtTheChildsLatestVersion() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Shop");
		Products.createItem(admin, product, "Bike", "[]");
		JSONObject bike = onlyChild(admin, product);
		admin.form("POST", "ple/create_item_version", "configVersionUri", Products.resource(product), "itemVersionUri", (String) bike.get("uri"),
				"title", "Wheel", "dimensions", "[]");
		JSONObject wheel = Sites.child(Sites.subtree(admin, bike), "Wheel");
		atSite(admin, "ple/check_in", wheel);
		atSite(admin, "ple/check_out", wheel);
		// Wheel is read again because its check-out replaced the uri; this check-in freezes Wheel
		// at version 2.
		atSite(admin, "ple/check_in", Sites.child(Sites.subtree(admin, bike), "Wheel"));
		atSite(admin, "ple/check_in", bike);

		// Bike was checked in with Wheel at version 2, and Bike's new version 2 still holds Wheel
		// at that version.
		Answer checkOut = atSite(admin, "ple/check_out", bike);
		JSONObject checkedOut = Sites.subtree(admin, bike);

		assertEquals(checkOut.body, 200, checkOut.status);
		assertEquals("2", checkedOut.get("version"));
		assertEquals(Arrays.<Object> asList("Wheel"), Sites.names(checkedOut));
		assertEquals("2", Sites.child(checkedOut, "Wheel").get("version"));
	}

	/** Sends the item version of a tree node with its context to a check-in or check-out service. */
	private static Answer atSite(BrowserSession session, String service, JSONObject node) throws Exception {
		return session.form("POST", service, "itemVersionUri", (String) node.get("uri"), "contextConfigVersionUri", (String) node.get("contextConfigVersionUri"),
				"contextPartUri", (String) node.get("contextPartUri"));
	}

	private static JSONObject onlyChild(BrowserSession session, String product) throws Exception {
		// Takes the first child of the product tree, so the product must have at least one item or
		// get(0) fails.
		return (JSONObject) ((JSONArray) Products.tree(session, product).get("children")).get(0);
	}
}
