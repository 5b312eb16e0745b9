/*
 * Three tests move nodes between trees. Move takes a child out of one product and puts it in
 * another. Reuse puts the same version in a second product and leaves it in the first. tree_top
 * makes a nested configuration top-level and, with removeFromParent, takes it out of its parent.
 * Sources go as a list of sites and the target as one site.
 */
package com.ibm.relm.ple.service;

import static org.junit.Assert.assertEquals;

import com.ibm.team.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class MoveReuseServicesTest {

	@Test
	public void movesChildToAnotherProduct() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String car = Products.create(admin, "Van");
		String truck = Products.create(admin, "Lorry");
		Products.createItem(admin, car, "Engine", "[]");
		Products.createItem(admin, car, "Wheel", "[]");

		// fromSites is a list even for one source, built from the live Wheel node. toSite is the
		// top of the other product.
		Answer moved = admin.form("POST", "ple/move", "fromSites", Sites.list(Sites.of(Sites.child(Products.tree(admin, car), "Wheel"))),
				"toSite", Sites.top(truck));

		assertEquals(moved.body, 200, moved.status);
		// The source keeps only Engine and the target holds only Wheel.
		assertEquals(Arrays.<Object> asList("Engine"), Sites.names(Products.tree(admin, car)));
		assertEquals(Arrays.<Object> asList("Wheel"), Sites.names(Products.tree(admin, truck)));
	}

	@Test
	public void reusesChildInAnotherProduct() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String car = Products.create(admin, "Coupe");
		String truck = Products.create(admin, "Pickup");
		Products.createItem(admin, car, "Engine", "[]");
		JSONObject engine = Sites.child(Products.tree(admin, car), "Engine");

		Answer reused = admin.form("POST", "ple/reuse", "fromSites", Sites.list(Sites.of(engine)), "toSite", Sites.top(truck));

		assertEquals(reused.body, 200, reused.status);
		// Reuse leaves the source unchanged.
		assertEquals(Arrays.<Object> asList("Engine"), Sites.names(Products.tree(admin, car)));
		// The target node has the same URI as the source node, so the version is shared, not
		// copied.
		assertEquals(engine.get("uri"), Sites.child(Products.tree(admin, truck), "Engine").get("uri"));
	}

	@Test
	public void treeTopPromotesNestedConfigurationAndRemovesItFromItsParent() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String fleet = Products.create(admin, "Convoy");
		admin.form("POST", "ple/create_config_version", "title", "Chassis", "dimensions", "[]", "configVersionUri", Products.resource(fleet));
		JSONObject chassis = Sites.child(Products.tree(admin, fleet), "Chassis");

		// The nested Chassis is promoted, and removeFromParent=true takes it out of Convoy.
		Answer top = admin.form("POST", "ple/tree_top", "fromSites", Sites.list(Sites.of(chassis)), "removeFromParent", "true");

		assertEquals(top.body, 200, top.status);
		// The returned path segment resolves to the URI the nested node already had, so the same
		// version becomes top-level.
		assertEquals(Products.resource((String) Products.json(top).get("pathSegment")), chassis.get("uri"));
		// Convoy now has no children, so the name list is empty.
		assertEquals(Collections.emptyList(), Sites.names(Products.tree(admin, fleet)));
		// The promoted configuration is marked as a favourite.
		assertEquals(Boolean.TRUE, Products.json(admin.get("ple/get_resource_version?itemVersionUri=" + chassis.get("uri"), null)).get("isFavorite"));
	}
}
