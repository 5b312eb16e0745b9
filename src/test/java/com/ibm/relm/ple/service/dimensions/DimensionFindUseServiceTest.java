/*
 * Creates a shared dimension through an item, then reuses it by URI with another value for a new
 * configuration. dimension_find_use must list exactly those two versions, each with its branch
 * name.
 */
package com.ibm.relm.ple.service.dimensions;

import static org.junit.Assert.assertEquals;

import com.ibm.relm.ple.service.Products;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

import standin.host.BrowserSession;

/** The products and configurations that a dimension branches. */
public class DimensionFindUseServiceTest {

	@Test
	public void listsEveryVersionBranchedByTheDimension() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		// A per-run dimension name keeps uses left by earlier runs out of the count of two.
		String dimension = "Trim" + UUID.randomUUID().toString().replaceAll("[^a-z]", "");
		String product = Products.create(admin, "Van");
		Products.createItem(admin, product, "Seat", "[{\"name\":\"" + dimension + "\",\"value\":\"Leather\",\"shared\":\"shared\"}]");
		Products.createItem(admin, product, "Roof", "[]");
		// Seat is the second child here, listed after Roof.
		JSONObject seat = (JSONObject) ((JSONArray) Products.tree(admin, product).get("children")).get(1);
		String uri = (String) ((JSONObject) ((JSONArray) seat.get("branchDimensions")).get(0)).get("uri");
		admin.form("POST", "ple/create_config_version", "title", "Camper", "dimensions", "[{\"uri\":\"" + uri + "\",\"value\":\"Cloth\"}]");

		// The dimension URIs go in the query as a URL-encoded JSON array.
		JSONArray used = Products.jsonArray(admin.get("ple/dimension_find_use?dimensionUris=" + URLEncoder.encode("[\"" + uri + "\"]", "UTF-8"), null));

		Map<Object, Object> branches = new HashMap<Object, Object>();
		for (Object version : used) {
			branches.put(((JSONObject) version).get("name"), ((JSONObject) version).get("branchName"));
		}
		assertEquals(2, branches.size());
		assertEquals(dimension + "=Leather", branches.get("Seat"));
		assertEquals(dimension + "=Cloth", branches.get("Camper"));
	}
}
