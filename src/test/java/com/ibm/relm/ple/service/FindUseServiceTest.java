/*
 * Builds product Kart with child Motor, gives Motor its own child Spark, and links an artifact to
 * Spark. It then asks where Spark and the artifact are used. Each answer names the target and
 * lists paths of nodes from the top product down, and the artifact path ends with the artifact
 * itself. The tree variant returns direct parents and filters links by private baseline.
 */
package com.ibm.relm.ple.service;

import static org.junit.Assert.assertEquals;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

import standin.host.BrowserSession;

/** Where a version or a linked artifact is used: the paths from the top configurations down to it. */
public class FindUseServiceTest {

	/**
	 * Turns one path, a JSON array of nodes, into its node names, so a whole path compares as one
	 * string such as "[Kart, Motor, Spark]".
	 */
	private static List<Object> names(Object path) {
		List<Object> names = new ArrayList<Object>();
		for (Object node : (JSONArray) path) {
			names.add(((JSONObject) node).get("name"));
		}
		return names;
	}

	/**
	 * Reads one tree level with the given query and returns its first child. It fails if that
	 * level has no children.
	 */
	private static JSONObject child(BrowserSession session, String query) throws Exception {
		return (JSONObject) ((JSONArray) Products.json(session.get("ple/product_tree?" + query, null)).get("children")).get(0);
	}

	@Test
	public void pathsLeadFromTheProductToTheVersionAndToItsArtifact() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Kart");
		Products.createItem(admin, product, "Motor", "[]");
		JSONObject motor = child(admin, "rootPathSegment=" + product);
		// Giving Motor's URI as itemVersionUri makes Spark a child of Motor rather than of the
		// product. The context is still the product.
		admin.form("POST", "ple/create_item_version", "configVersionUri", Products.resource(product), "itemVersionUri", (String) motor.get("uri"), "title", "Spark", "dimensions", "[]");
		// To see below Motor, the tree is read in the context of the product and Motor's part.
		JSONObject spark = child(admin, "contextConfigVersionUri=" + Products.resource(product) + "&contextPartUri=" + motor.get("contextPartUri"));
		// A random artifact URI, so only this test's link can match it.
		String artifact = "http://example.com/requirements/" + UUID.randomUUID();
		// The link target site: the product context, Spark's part and Spark's version.
		String site = "{\"contextConfigVersionUri\":\"" + Products.resource(product) + "\",\"contextPartUri\":\"" + spark.get("contextPartUri") + "\",\"itemVersionUri\":\"" + spark.get("uri") + "\"}";
		admin.form("POST", "ple/links", "toSite", site, "artifactUri", artifact, "artifactTitle", "Ignite", "artifactConceptUri", artifact);

		JSONObject version = Products.json(admin.get("ple/find_use?itemVersionUri=" + URLEncoder.encode((String) spark.get("uri"), "UTF-8"), null));
		assertEquals("Spark", ((JSONObject) version.get("target")).get("name"));
		assertEquals(1, ((JSONArray) version.get("paths")).size());
		assertEquals("[Kart, Motor, Spark]", names(((JSONArray) version.get("paths")).get(0)).toString());
		JSONObject link = Products.json(admin.get("ple/find_use?artifactUri=" + URLEncoder.encode(artifact, "UTF-8"), null));
		assertEquals("Ignite", ((JSONObject) link.get("target")).get("name"));
		assertEquals(1, ((JSONArray) link.get("paths")).size());
		assertEquals("[Kart, Motor, Spark, Ignite]", names(((JSONArray) link.get("paths")).get(0)).toString());

		// The direct parent of Spark is Motor.
		JSONArray parents = Products.jsonArray(admin.get("ple/find_use_tree?findUseItemVersionUri=" + URLEncoder.encode((String) spark.get("uri"), "UTF-8"), null));
		assertEquals("Motor", ((JSONObject) parents.get(0)).get("name"));
		// The link was made without a private baseline, so filtering on one leaves nothing.
		JSONArray linking = Products.jsonArray(admin.get("ple/find_use_tree?findUseArtifactUri=" + URLEncoder.encode(artifact, "UTF-8") + "&privateBaseline=http://example.com/b", null));
		assertEquals("only links with that private baseline", 0, linking.size());
	}
}
