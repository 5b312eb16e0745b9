/*
 * Each test instance builds a product with one nested configuration named Chassis. It then drives
 * the services that switch, flatten or refresh that nested configuration. The tree is read again
 * through chassis() after each change, because the nested node's URI and flags change when its
 * site is switched.
 */
package com.ibm.relm.ple.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.util.Arrays;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

/** A configuration used inside another: switched to another version, replaced by its roots, its bindings refreshed. */
public class ConfigurationServicesTest {

	private final BrowserSession admin;
	private final String product;
	/**
	 * URI of the nested configuration as first created. It stays fixed while chassis() shows
	 * whatever the tree holds now.
	 */
	private final String chassis;

	/**
	 * JUnit makes a new instance for each test, so every test starts from its own fresh product
	 * and nested configuration.
	 */
	public ConfigurationServicesTest() throws Exception {
		admin = new BrowserSession("admin");
		product = Products.create(admin, "Coach");
		admin.form("POST", "ple/create_config_version", "title", "Chassis", "dimensions", "[]", "configVersionUri", Products.resource(product));
		chassis = (String) chassis().get("uri");
	}

	/**
	 * Finds the Chassis node in a freshly read product tree, so it reflects any replacement made
	 * since the last call.
	 */
	private JSONObject chassis() throws Exception {
		return Sites.child(Products.tree(admin, product), "Chassis");
	}

	@Test
	public void replaceConfigurationListsVersionsNewestFirstAndSwitchesTheSite() throws Exception {
		// Baselining the nested configuration adds a second version of it, and the version listing
		// must put that version first.
		Answer baseline = admin.form("POST", "ple/create_baseline", "configVersionUri", chassis, "baselineName", "Chassis 1");
		String baselineUri = Products.resource((String) Products.json(baseline).get("pathSegment"));

		JSONArray versions = Products.jsonArray(admin.get("ple/replace_configuration?contextPartUri=" + chassis().get("contextPartUri"), null));
		// The site comes from the live tree node. Switching it to the baseline makes the nested
		// node immutable, as checked below.
		Answer replaced = admin.form("POST", "ple/replace_configuration", "site", Sites.of(chassis()), "configVersionUri", baselineUri);

		// Two versions: the newer baseline first and the original stream second.
		assertEquals(2, versions.size());
		assertEquals(baselineUri, ((JSONObject) versions.get(0)).get("uri"));
		assertEquals(chassis, ((JSONObject) versions.get(1)).get("uri"));
		assertEquals(replaced.body, 200, replaced.status);
		assertEquals(baselineUri, chassis().get("uri"));
		assertEquals(Boolean.TRUE, chassis().get("isImmutable"));
	}

	@Test
	public void replaceWithRootsPutsTheConfigurationsProductsInItsPlaceButNotWhenItHasNone() throws Exception {
		// Asked before the nested configuration has any child, so it is refused with a summary.
		// After Axle is added, the same call succeeds.
		Answer refused = admin.form("POST", "ple/replace_config_version_with_roots", "site", Sites.of(chassis()));
		admin.form("POST", "ple/create_item_version", "configVersionUri", chassis, "title", "Axle", "dimensions", "[]");

		Answer replaced = admin.form("POST", "ple/replace_config_version_with_roots", "site", Sites.of(chassis()));

		assertEquals("The configuration holds no root products to replace with.", Products.json(refused).get("summary"));
		assertEquals(replaced.body, 200, replaced.status);
		JSONObject tree = Products.tree(admin, product);
		// The nested configuration has been replaced by its only root, Axle, so the product now
		// lists just Axle.
		assertEquals(Arrays.<Object> asList("Axle"), Sites.names(tree));
		assertEquals(Sites.child(tree, "Axle").get("pathSegment"), Products.json(replaced).get("pathSegment"));
	}

	@Test
	public void refreshFindsCurrentBindingsUnchangedAndRefusesABaseline() throws Exception {
		// Refreshing the top product right after setup finds nothing stale, so needsRefresh is
		// false.
		Answer refreshed = admin.form("POST", "ple/vvc_refresh", "configVersionUri", Products.resource(product));
		Answer baseline = admin.form("POST", "ple/create_baseline", "configVersionUri", chassis, "baselineName", "Chassis 1");

		// A baseline cannot be changed, so refreshing one is refused with a message that names the
		// configuration.
		Answer refused = admin.form("POST", "ple/vvc_refresh", "configVersionUri", Products.resource((String) Products.json(baseline).get("pathSegment")));

		assertEquals(Boolean.FALSE, Products.json(refreshed).get("needsRefresh"));
		assertTrue(refused.body, refused.body.contains("The configuration Chassis cannot be changed, because it is a baseline."));
	}
}
