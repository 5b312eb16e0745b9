/*
 * Exercises two services that save properties of an item version placed in a new product.
 * update_properties takes a site JSON of context configuration, context part and item version; one
 * call saves a title and user properties, and a second deletes a named property. The results are
 * read back with get_resource_version. item_version_properties takes the item version and its part
 * URI, and once the version is checked in it refuses with 409 and keeps the saved value.
 */
package com.ibm.relm.ple.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class UpdatePropertiesServiceTest {

	@Test
	public void savesTitleAndPropertiesThenDeletesOne() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Tram");
		Products.createItem(admin, product, "Pantograph", "[]");
		JSONObject part = (JSONObject) ((JSONArray) Products.tree(admin, product).get("children")).get(0);
		// The site places the item in its product: the product resource as context configuration,
		// the tree's contextPartUri as part, and the item's uri as itemVersionUri.
		String site = "{\"contextConfigVersionUri\":\"" + Products.resource(product) + "\",\"contextPartUri\":\"" + part.get("contextPartUri")
				+ "\",\"itemVersionUri\":\"" + part.get("uri") + "\"}";

		admin.form("POST", "ple/update_properties", "site", site, "deleteProperties", "[]",
				"saveProperties", "{\"http://purl.org/dc/terms/title\":\"Roof pantograph\",\"voltage\":\"750 V\",\"supplier\":\"Acme\"}");
		// This call saves nothing and deletes only supplier, so voltage must survive it.
		admin.form("POST", "ple/update_properties", "site", site, "saveProperties", "{}", "deleteProperties", "[\"supplier\"]");

		JSONObject details = Products.json(admin.get("ple/get_resource_version?includeUserProperties=true&itemVersionUri=" + part.get("uri"), null));
		assertEquals("Roof pantograph", details.get("name"));
		assertEquals("750 V", details.get(RunningHost.url("property/voltage")));
		assertNull(details.get(RunningHost.url("property/supplier")));
	}

	@Test
	public void itemVersionPropertiesAreSavedInThePartsConfigurationUntilCheckIn() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Ropeway");
		Products.createItem(admin, product, "Cabin", "[]");
		JSONObject part = (JSONObject) ((JSONArray) Products.tree(admin, product).get("children")).get(0);
		String itemVersion = (String) part.get("uri");

		Answer saved = admin.form("POST", "ple/item_version_properties", "itemVersionUri", itemVersion, "partUri", (String) part.get("contextPartUri"),
				"saveProperties", "{\"seats\":\"8\"}", "deleteProperties", "[]");
		// Check-in makes the version a baseline, which the refused request's message names.
		admin.form("POST", "ple/check_in", "itemVersionUri", itemVersion);
		Answer refused = admin.form("POST", "ple/item_version_properties", "itemVersionUri", itemVersion, "partUri", (String) part.get("contextPartUri"),
				"saveProperties", "{}", "deleteProperties", "[\"seats\"]");

		assertEquals(saved.body, "Cabin", Products.json(saved).get("name"));
		assertEquals(refused.body, 409, refused.status);
		assertEquals("RELPD0094E The product Cabin cannot be changed, because it is a baseline.", Products.json(refused).get("summary"));
		// The seats value saved before check-in still reads 8, so the refused delete changed
		// nothing.
		assertEquals("8", Products.json(admin.get("ple/get_resource_version?includeUserProperties=true&itemVersionUri=" + itemVersion, null))
				.get(RunningHost.url("property/seats")));
	}
}
