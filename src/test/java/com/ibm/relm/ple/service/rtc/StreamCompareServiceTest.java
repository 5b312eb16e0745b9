/*
 * Builds a product whose first item version serves as the stream, gives its children condition
 * properties, and connects two of them to component baselines. It then reads ple/stream_compare
 * with variable_include switched on and checks the diffType of each child in the right-hand tree.
 * The helpers child and site produce the JSON site strings that connect_to_rtc and the product
 * tree expect. variability toggles the setting, and the test switches it back off in finally.
 */
package com.ibm.relm.ple.service.rtc;

import static org.junit.Assert.assertEquals;

import com.ibm.relm.ple.service.Products;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import standin.host.BrowserSession;

/** A stream compared with what its variables select: connected baselines whose condition fails are removed. */
public class StreamCompareServiceTest {

	/**
	 * Namespace prefix of the custom properties condition and conditionVariables.
	 */
	private static final String EXTENSIONS = "http://jazz.net/ns/pd/extensions#";

	/**
	 * Posts all three advanced settings together, so product_export and advanced_import are set to
	 * false each time and only variable_include changes.
	 */
	private static void variability(BrowserSession admin, boolean enabled) throws Exception {
		admin.form("POST", "ple/advanced_settings", "settings", "{\"product_export\":false,\"advanced_import\":false,\"variable_include\":" + enabled + "}");
	}

	/**
	 * Creates a child item version under the stream with a single initial property, then finds it
	 * by title among the stream's children and returns its site; answers null if no child has that
	 * title.
	 */
	private static String child(BrowserSession admin, String product, JSONObject stream, String title, String property, String value) throws Exception {
		admin.form("POST", "ple/create_item_version", "configVersionUri", Products.resource(product), "itemVersionUri", (String) stream.get("uri"), "title", title,
				"dimensions", "[]", "initialProperties", "{\"" + EXTENSIONS + property + "\":\"" + value + "\"}");
		for (Object child : (JSONArray) RtcProducts.node(admin, site(product, stream)).get("children")) {
			if (title.equals(((JSONObject) child).get("name"))) {
				return site(product, (JSONObject) child);
			}
		}
		return null;
	}

	private static String site(String product, JSONObject node) throws Exception {
		// Values are joined into the JSON text without escaping, so URIs containing quotes would
		// break it.
		return "{\"contextConfigVersionUri\":\"" + Products.resource(product) + "\",\"contextPartUri\":\"" + node.get("contextPartUri") + "\",\"itemVersionUri\":\"" + node.get("uri") + "\"}";
	}

	@Test
	public void aBaselineWhoseConditionFailsIsRemoved() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Dashboard");
		Products.createItem(admin, product, "Display", "[]");
		JSONObject stream = (JSONObject) ((JSONArray) Products.tree(admin, product).get("children")).get(0);
		// The Settings child defines the variable metric as false for the conditions of its
		// siblings.
		child(admin, product, stream, "Settings", "conditionVariables", "metric = false");
		// Each row holds a title, a condition and a component UUID; the baseline UUID is the
		// component UUID plus "1", e.g. "_dashboard1".
		for (String[] baseline : new String[][] { { "Gauges", "metric", "_dashboard" }, { "Dials", "not metric", "_brakeControl" } }) {
			String site = child(admin, product, stream, baseline[0], "condition", baseline[1]);
			admin.form("POST", "ple/connect_to_rtc", "site", site, "rtcServer", RtcProducts.server(), "componentUuid", baseline[2], "baselineUuid", baseline[2] + "1", "name", baseline[0]);
		}
		String query = "ple/stream_compare?leftConfigVersionUri=" + URLEncoder.encode(Products.resource(product), "UTF-8") + "&leftPartUri="
				+ URLEncoder.encode((String) stream.get("contextPartUri"), "UTF-8");

		variability(admin, true);
		try {
			JSONObject result = Products.json(admin.get(query, null));
			Map<Object, Object> diffs = new HashMap<Object, Object>();
			// The first item of tree2 is the stream; its children carry the diffType.
			for (Object child : (JSONArray) ((JSONObject) ((JSONArray) ((JSONObject) result.get("tree2")).get("items")).get(0)).get("children")) {
				diffs.put(((JSONObject) child).get("name"), ((JSONObject) child).get("diffType"));
			}
			// Gauges requires metric, which is false, so it is removed; Dials requires not metric
			// and stays, shown by an empty diffType, as does Settings, which has no condition.
			assertEquals("remove", diffs.get("Gauges"));
			assertEquals("", diffs.get("Dials"));
			assertEquals("", diffs.get("Settings"));
		} finally {
			variability(admin, false);
		}
	}
}
