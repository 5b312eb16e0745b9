/*
 * Checks the order and fields of product tree items. The first test sorts hand-made JSON items
 * with JsonItemComparator. The second builds a product through HTTP calls and reads the tree back
 * to check branch names, dimension scopes and the children flag.
 */
package com.ibm.relm.ple.service.helper.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.relm.ple.service.Products;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

import standin.host.BrowserSession;

/** Tree items: children ordered configurations, products by name/branch/version, then links; branch names and flags. */
public class JsonItemVersionsTest {

	/**
	 * Builds an item with only the fields the comparator and labels read. Each test passes null
	 * for the fields it leaves unset.
	 */
	private static JSONObject item(String type, String name, String branchName, String version) {
		JSONObject item = new JSONObject();
		item.put("type", type);
		item.put("name", name);
		item.put("branchName", branchName);
		item.put("version", version);
		return item;
	}

	/**
	 * Joins name, branch name and version with slashes so a whole ordering can be compared in one
	 * assertion. A missing field prints as null.
	 */
	private static List<String> labels(List<JSONObject> items) {
		List<String> labels = new ArrayList<String>();
		for (JSONObject item : items) {
			labels.add(item.get("name") + "/" + item.get("branchName") + "/" + item.get("version"));
		}
		return labels;
	}

	@Test
	public void configurationsComeFirstAndLinksLast() {
		JSONObject link = item("link", "Spec", null, null);
		link.put("link", "http://rm/2");
		JSONObject sameNameLink = item("link", "Spec", null, null);
		sameNameLink.put("link", "http://rm/1");
		JSONObject configuration = item("configVersion", "Zulu", null, null);
		configuration.put("conditionVariables", "a=1");
		List<JSONObject> items = new ArrayList<JSONObject>(Arrays.asList(link, item("product", "Axle", "Zone=North", "1"),
				item("product", "Axle", null, "2"), sameNameLink, item("emptyPart", "Bolt", null, null), configuration,
				item("product", "Axle", null, "1")));

		Collections.sort(items, new JsonItemComparator(Locale.ENGLISH));

		// The configuration comes first. Then the Axle products follow: the unbranched ones by
		// version, 1 before 2, and then the branched Zone=North. Bolt follows by name, and the two
		// links come last.
		assertEquals(Arrays.asList("Zulu/null/null", "Axle/null/1", "Axle/null/2", "Axle/Zone=North/1", "Bolt/null/null", "Spec/null/null", "Spec/null/null"), labels(items));
		assertEquals("http://rm/1", items.get(5).get("link"));
	}

	@Test
	public void treeItemsCarrySortedBranchNamesAndAChildrenFlag() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Bike");
		Products.createItem(admin, product, "Wheel", "[]");
		// This frame carries two dimensions, Size and a shared Colour. The next Frame has none.
		Products.createItem(admin, product, "Frame", "[{\"name\":\"Size\",\"value\":\"L\"},{\"name\":\"Colour\",\"value\":\"Red\",\"shared\":\"shared\"}]");
		Products.createItem(admin, product, "Frame", "[]");

		JSONArray children = (JSONArray) Products.tree(admin, product).get("children");
		assertEquals(3, children.size());
		// Children come back sorted: the plain Frame before the branched one, then Wheel.
		JSONObject plainFrame = (JSONObject) children.get(0);
		JSONObject frame = (JSONObject) children.get(1);
		assertEquals("Frame", plainFrame.get("name"));
		assertNull(plainFrame.get("branchName"));
		// The branch name lists dimensions by name, Colour before Size, even though Size was given
		// first.
		assertEquals("Colour=Red, Size=L", frame.get("branchName"));
		JSONArray dimensions = (JSONArray) frame.get("branchDimensions");
		// The dimensions keep the same order. Colour was sent as shared and reads shared. Size was
		// sent without a scope and reads local.
		assertEquals("shared", ((JSONObject) dimensions.get(0)).get("scope"));
		assertEquals("local", ((JSONObject) dimensions.get(1)).get("scope"));
		assertEquals("Wheel", ((JSONObject) children.get(2)).get("name"));
		// The frame has no child versions yet, so the flag is absent rather than false.
		assertNull(frame.get("children"));

		// Creating a version under the branched frame gives it a child, which the next tree read
		// must report.
		admin.form("POST", "ple/create_item_version", "configVersionUri", Products.resource(product), "itemVersionUri", (String) frame.get("uri"), "title", "Fork", "dimensions", "[]");
		JSONObject frameWithChild = (JSONObject) ((JSONArray) Products.tree(admin, product).get("children")).get(1);
		assertEquals(true, frameWithChild.get("children"));
	}
}
