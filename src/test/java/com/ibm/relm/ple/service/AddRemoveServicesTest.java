/*
 * Exercises the product line services that place item versions below other item versions and take
 * them away. The tests cover using an existing version, removing and deleting, the use and unuse
 * choices of product_version, creating a child item version, and deleting a top-level product in
 * two ways. Each test builds a product with top-level items and reads its tree to get each node's
 * uri and contextPartUri. It then posts a form and rereads the tree or subtree to check the
 * result. The pathSegment or pathId of an answer is compared with that of the new node, tying the
 * reply to what was placed.
 */
package com.ibm.relm.ple.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class AddRemoveServicesTest {

	@Test
	public void usesExistingVersionBelowAnItemVersion() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Mower");
		Products.createItem(admin, product, "Blade", "[]");
		Products.createItem(admin, product, "Motor", "[]");
		JSONObject tree = Products.tree(admin, product);

		// Blade's item version is used below Motor's site while Blade also stays at the top level,
		// and Motor's subtree then lists only Blade.
		Answer added = admin.form("POST", "ple/add_resource_version", "addResourceVersionUri", (String) Sites.child(tree, "Blade").get("uri"),
				"toSite", Sites.of(Sites.child(tree, "Motor")));

		assertEquals(added.body, 200, added.status);
		JSONObject motor = Sites.subtree(admin, Sites.child(tree, "Motor"));
		assertEquals(Arrays.<Object> asList("Blade"), Sites.names(motor));
		// The answer's pathSegment is the same one that the new Blade node below Motor carries.
		assertEquals(Products.json(added).get("pathSegment"), Sites.child(motor, "Blade").get("pathSegment"));
	}

	@Test
	public void removesFromBelowAnItemVersionAndDeletes() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Drill");
		Products.createItem(admin, product, "Chuck", "[]");
		Products.createItem(admin, product, "Motor", "[]");
		JSONObject tree = Products.tree(admin, product);
		JSONObject chuck = Sites.child(tree, "Chuck");
		// Chuck is first used below Motor, so there are two places to remove it from.
		admin.form("POST", "ple/add_resource_version", "addResourceVersionUri", (String) chuck.get("uri"), "toSite", Sites.of(Sites.child(tree, "Motor")));
		// The node below Motor is read only after the add, since only then does it exist with its
		// own site.
		JSONObject chuckInMotor = Sites.child(Sites.subtree(admin, Sites.child(tree, "Motor")), "Chuck");

		// Without andDelete, only this use below Motor is removed.
		Answer removed = admin.form("POST", "ple/remove_anything", "sites", Sites.list(Sites.of(chuckInMotor)));
		// With andDelete, the top-level Chuck is removed and its item version deleted. The product
		// then lists only Motor, and a lookup of Chuck's uri says it does not exist.
		Answer deleted = admin.form("POST", "ple/remove_anything", "sites", Sites.list(Sites.of(chuck)), "andDelete", "true");

		assertEquals(removed.body, 200, removed.status);
		assertEquals(deleted.body, 200, deleted.status);
		assertEquals(Collections.emptyList(), Sites.names(Sites.subtree(admin, Sites.child(tree, "Motor"))));
		assertEquals(Arrays.<Object> asList("Motor"), Sites.names(Products.tree(admin, product)));
		Answer gone = admin.get("ple/get_resource_version?itemVersionUri=" + chuck.get("uri"), null);
		assertTrue(gone.body, gone.body.contains("does not exist"));
	}

	@Test
	public void productVersionUsesAndUnusesBelowTheDestinationItemVersion() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Saw");
		Products.createItem(admin, product, "Blade", "[]");
		Products.createItem(admin, product, "Guard", "[]");
		JSONObject tree = Products.tree(admin, product);
		JSONObject guard = Sites.child(tree, "Guard");

		// use places Blade's version below Guard's version. itemDestinationUri is Guard, and
		// viewMemberUri is Guard's contextPartUri in the product's view.
		Answer used = admin.form("POST", "ple/product_version", "edit_choice", "use", "itemDestinationUri", (String) guard.get("uri"),
				"parentViewUri", Products.resource(product), "viewMemberUri", (String) guard.get("contextPartUri"),
				"itemVersionUri", (String) Sites.child(tree, "Blade").get("uri"));
		JSONObject bladeInGuard = Sites.child(Sites.subtree(admin, guard), "Blade");
		// unuse names the use to drop by the part and child uris of the Blade node below Guard,
		// with no links.
		Answer unused = admin.form("POST", "ple/product_version", "edit_choice", "unuse", "parentVersionUri", (String) guard.get("uri"),
				"parentViewUri", Products.resource(product), "linkUris", "[]", "partAndChildUris",
				"[{\"part\":\"" + bladeInGuard.get("contextPartUri") + "\",\"child\":\"" + bladeInGuard.get("uri") + "\"}]");

		assertEquals(used.body, 200, used.status);
		// The pathId in the use answer matches the pathSegment of Blade below Guard.
		assertEquals(bladeInGuard.get("pathSegment"), Products.json(used).get("pathId"));
		assertEquals(unused.body, 200, unused.status);
		assertEquals(Collections.emptyList(), Sites.names(Sites.subtree(admin, guard)));
		// unuse removed only the use below Guard, so Blade and Guard both remain at the top level.
		assertEquals(Arrays.<Object> asList("Blade", "Guard"), Sites.names(Products.tree(admin, product)));
	}

	@Test
	public void itemVersionCreatesChildBelowTheParentItemVersionInTheView() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Tractor");
		Products.createItem(admin, product, "Engine", "[]");
		JSONObject engine = Sites.child(Products.tree(admin, product), "Engine");

		// The new item version titled Piston is created below Engine's version, placed in the
		// product's view at Engine's part.
		Answer created = admin.form("POST", "ple/item_version", "title", "Piston", "parentVersionUri", (String) engine.get("uri"),
				"parentViewUri", Products.resource(product), "viewMemberUri", (String) engine.get("contextPartUri"));

		assertEquals(created.body, 200, created.status);
		JSONObject engineTree = Sites.subtree(admin, engine);
		assertEquals(Arrays.<Object> asList("Piston"), Sites.names(engineTree));
		assertEquals(Products.json(created).get("pathSegment"), Sites.child(engineTree, "Piston").get("pathSegment"));
	}

	@Test
	public void itemVersionDeleteRemovesTopLevelProduct() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Scooter");

		// The item version uris go in the query string of a DELETE; here that is just the
		// product's own resource.
		Answer deleted = admin.form("DELETE", "ple/item_version?itemVersionUris=" + Products.resource(product));

		assertEquals(deleted.body, 200, deleted.status);
		Answer gone = admin.get("ple/get_resource_version?itemVersionUri=" + Products.resource(product), null);
		assertTrue(gone.body, gone.body.contains("does not exist"));
	}

	@Test
	public void deleteWithoutRemoveDeletesTopLevelProduct() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Kart");

		// With andRemove false and the product's top site, the product is still deleted, as the
		// later lookup shows.
		Answer deleted = admin.form("POST", "ple/remove_anything", "sites", Sites.list(Sites.top(product)), "andRemove", "false");

		assertEquals(deleted.body, 200, deleted.status);
		Answer gone = admin.get("ple/get_resource_version?itemVersionUri=" + Products.resource(product), null);
		assertTrue(gone.body, gone.body.contains("does not exist"));
	}
}
