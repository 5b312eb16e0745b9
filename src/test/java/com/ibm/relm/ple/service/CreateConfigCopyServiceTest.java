/*
 * Copies a product with one child under a new title and a Market dimension. It checks that the
 * copy has the new name and the child, that it sits on a branch named "Market=Asia", and that the
 * source keeps its old name.
 */
package com.ibm.relm.ple.service;

import static org.junit.Assert.assertEquals;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import org.junit.Test;

import standin.host.BrowserSession;

public class CreateConfigCopyServiceTest {

	@Test
	public void copiesConfigurationOnNewBranchWithNewTitle() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Ferry");
		Products.createItem(admin, product, "Ramp", "[]");

		// The site is hand-built JSON holding only the configuration URI. The single dimension
		// entry is what gives the branch name "Market=Asia" checked below.
		String copy = (String) Products.json(admin.form("POST", "ple/create_config_copy", "site", "{\"configVersionUri\":\"" + Products.resource(product) + "\"}",
				"title", "Night ferry", "dimensions", "[{\"name\":\"Market\",\"value\":\"Asia\"}]")).get("pathSegment");

		JSONObject copied = Products.tree(admin, copy);
		assertEquals("Night ferry", copied.get("name"));
		assertEquals("Ramp", ((JSONObject) ((JSONArray) copied.get("children")).get(0)).get("name"));
		assertEquals("Market=Asia", Products.json(admin.get("ple/get_resource_version?itemVersionUri=" + Products.resource(copy), null)).get("branchName"));
		assertEquals("Ferry", Products.tree(admin, product).get("name"));
	}
}
