/*
 * Checks that branching a part by a dimension value is refused while its item version is not
 * checked in, and works once it is. The refusal leaves the tree without a branch name. The success
 * gives the child a new version and a new branch under the same part, named Rider=Child.
 */
package com.ibm.relm.ple.service.dimensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.ibm.relm.ple.service.Products;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class BranchServiceTest {

	@Test
	public void branchesAPartOnlyFromACheckedInVersion() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Scooter");
		Products.createItem(admin, product, "Saddle", "[]");
		JSONObject saddle = (JSONObject) ((JSONArray) Products.tree(admin, product).get("children")).get(0);
		// The same form fields are sent before and after check-in, so only the check-in differs
		// between the two attempts.
		String[] branch = { "itemVersionUri", (String) saddle.get("uri"), "dimensions", "[{\"name\":\"Rider\",\"value\":\"Child\"}]",
				"contextConfigVersionUri", Products.resource(product), "contextPartUri", (String) saddle.get("contextPartUri") };

		Answer refused = admin.form("POST", "ple/branch", branch);
		assertEquals(refused.body, "ERROR", Products.json(refused).get("type"));
		// The refused request left the part without a branch name.
		assertNull(((JSONObject) ((JSONArray) Products.tree(admin, product).get("children")).get(0)).get("branchName"));

		admin.form("POST", "ple/check_in", "itemVersionUri", (String) saddle.get("uri"), "contextConfigVersionUri", Products.resource(product),
				"contextPartUri", (String) saddle.get("contextPartUri"));
		Answer branched = admin.form("POST", "ple/branch", branch);

		assertEquals(branched.body, 200, branched.status);
		JSONObject child = (JSONObject) ((JSONArray) Products.tree(admin, product).get("children")).get(0);
		assertEquals("Rider=Child", child.get("branchName"));
		assertNotEquals(saddle.get("uri"), child.get("uri"));
		assertNotEquals(saddle.get("branchUri"), child.get("branchUri"));
		// The branch keeps the part's place in the product; only the version and the branch
		// change.
		assertEquals(saddle.get("contextPartUri"), child.get("contextPartUri"));
	}
}
