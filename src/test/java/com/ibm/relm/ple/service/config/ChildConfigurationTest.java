/*
 * Checks two uses of create_config_version: adding a child configuration under a product, and
 * turning an item version into a configuration through a replaceItemVersionSite. After the
 * replacement, Boiler is listed with type configVersion, and the new configuration's own tree
 * holds the original item version as its first child.
 */
package com.ibm.relm.ple.service.config;

import static org.junit.Assert.assertEquals;

import com.ibm.relm.ple.service.Products;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import org.junit.Test;

import standin.host.BrowserSession;

public class ChildConfigurationTest {

	@Test
	public void addsChildConfigurationAndTurnsItemVersionIntoConfiguration() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Locomotive");
		Products.createItem(admin, product, "Boiler", "[]");
		admin.form("POST", "ple/create_config_version", "title", "Tender", "dimensions", "[]", "configVersionUri", Products.resource(product));
		JSONObject boiler = child(product, admin, "Boiler");

		String site = "{\"contextConfigVersionUri\":\"" + Products.resource(product) + "\",\"contextPartUri\":\"" + boiler.get("contextPartUri")
				+ "\",\"itemVersionUri\":\"" + boiler.get("uri") + "\"}";
		// Only the site is sent, with no title or dimensions, and the lookup below still finds the
		// new configuration under the name Boiler.
		admin.form("POST", "ple/create_config_version", "replaceItemVersionSite", site);

		assertEquals("configVersion", child(product, admin, "Tender").get("type"));
		JSONObject boilerConfiguration = child(product, admin, "Boiler");
		assertEquals("configVersion", boilerConfiguration.get("type"));
		// Strips everything up to the last slash, leaving the path segment that Products.tree
		// expects.
		String configurationVersion = boilerConfiguration.get("uri").toString().replaceAll(".*/", "");
		JSONArray inside = (JSONArray) Products.tree(admin, configurationVersion).get("children");
		assertEquals(boiler.get("uri"), ((JSONObject) inside.get(0)).get("uri"));
	}

	/**
	 * Reads the tree again on each call, so it sees the state after the replacement, and answers
	 * null when no child has the name.
	 */
	private static JSONObject child(String product, BrowserSession session, String name) throws Exception {
		for (Object child : (JSONArray) Products.tree(session, product).get("children")) {
			if (name.equals(((JSONObject) child).get("name"))) {
				return (JSONObject) child;
			}
		}
		return null;
	}
}
