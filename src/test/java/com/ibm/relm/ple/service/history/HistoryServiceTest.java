/*
 * Checks the history grid of a part. It has one column per branch and one row per level with the
 * newest level first, and each cell holds an item version or null. The stress-test request
 * generates a grid whose size is capped at 100 by 100.
 */
package com.ibm.relm.ple.service.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.relm.ple.service.Products;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.util.Arrays;

import org.junit.Test;

import standin.host.BrowserSession;

public class HistoryServiceTest {

	/**
	 * Returns the first child in the product tree. Each product here has one item, so this is that
	 * item as the tree currently shows it.
	 */
	private static JSONObject child(BrowserSession session, String product) throws Exception {
		return (JSONObject) ((JSONArray) Products.tree(session, product).get("children")).get(0);
	}

	@Test
	public void showsEachBranchAsAColumnWithTheNewestLevelFirst() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Dumper");
		Products.createItem(admin, product, "Horn", "[]");
		JSONObject first = child(admin, product);
		String part = (String) first.get("contextPartUri");
		// Checking in the first version before branching makes it a level of its own in the
		// history.
		admin.form("POST", "ple/check_in", "itemVersionUri", (String) first.get("uri"), "contextConfigVersionUri", Products.resource(product), "contextPartUri", part);
		// Branching with dimension Tone=Low opens a second column, and the new version replaces
		// the first in the tree.
		admin.form("POST", "ple/branch", "itemVersionUri", (String) first.get("uri"), "dimensions", "[{\"name\":\"Tone\",\"value\":\"Low\"}]",
				"contextConfigVersionUri", Products.resource(product), "contextPartUri", part);
		String low = (String) child(admin, product).get("uri");

		JSONObject history = Products.json(admin.get("ple/history?partUri=" + part, null));

		assertEquals("Horn", history.get("title"));
		JSONArray branches = (JSONArray) history.get("branchInfos");
		assertEquals(first.get("uri"), ((JSONObject) branches.get(0)).get("itemVersionInBranch"));
		assertEquals("Tone=Low", ((JSONObject) branches.get(1)).get("name"));
		assertEquals(low, ((JSONObject) branches.get(1)).get("itemVersionInBranch"));
		JSONArray newest = (JSONArray) ((JSONArray) history.get("levels")).get(0);
		JSONArray oldest = (JSONArray) ((JSONArray) history.get("levels")).get(1);
		// The main branch has nothing at the newest level, so its cell is null.
		assertNull(newest.get(0));
		assertEquals(low, ((JSONObject) newest.get(1)).get("uri"));
		JSONObject checkedIn = (JSONObject) oldest.get(0);
		assertEquals(first.get("uri"), checkedIn.get("uri"));
		// A cell lists the versions that follow it, and the checked-in version leads to the branch
		// version.
		assertEquals(Arrays.<Object> asList(low), checkedIn.get("_successors"));
		assertNull(oldest.get(1));
	}

	@Test
	public void aStressTestGridHasAtMostAHundredRowsAndColumns() throws Exception {
		// Asking for 101 shows the cap, since both rows and columns stop at 100.
		JSONObject grid = Products.json(new BrowserSession("admin").get("ple/history?stressTest=101", null));

		JSONArray levels = (JSONArray) grid.get("levels");
		assertEquals(100, levels.size());
		assertEquals(100, ((JSONArray) levels.get(0)).size());
	}
}
