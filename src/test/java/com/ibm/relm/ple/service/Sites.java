package com.ibm.relm.ple.service;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import standin.host.BrowserSession;

/** Sites (places in a product tree) and subtrees that the tests of the tree-editing services share. */
final class Sites {

	private Sites() {
	}

	/** The site of a node of a product tree answer: its context and its item version or configuration version. */
	static String of(JSONObject node) {
		JSONObject site = new JSONObject();
		site.put("contextConfigVersionUri", node.get("contextConfigVersionUri"));
		site.put("contextPartUri", node.get("contextPartUri"));
		site.put("product".equals(node.get("type")) ? "itemVersionUri" : "configVersionUri", node.get("uri"));
		return site.toString();
	}

	/** The site of a top-level configuration version. */
	static String top(String configVersionId) throws Exception {
		JSONObject site = new JSONObject();
		site.put("configVersionUri", Products.resource(configVersionId));
		return site.toString();
	}

	static String list(String... sites) {
		return "[" + String.join(",", sites) + "]";
	}

	/** The child of the node with the name. */
	static JSONObject child(JSONObject node, String name) {
		for (Object child : children(node)) {
			if (name.equals(((JSONObject) child).get("name"))) {
				return (JSONObject) child;
			}
		}
		throw new AssertionError("no child " + name + " in " + node);
	}

	static List<Object> names(JSONObject node) {
		List<Object> names = new ArrayList<Object>();
		for (Object child : children(node)) {
			names.add(((JSONObject) child).get("name"));
		}
		return names;
	}

	/** The node below its context with its direct children. */
	static JSONObject subtree(BrowserSession session, JSONObject node) throws Exception {
		return Products.json(session.get("ple/product_tree?contextConfigVersionUri=" + node.get("contextConfigVersionUri")
				+ "&contextPartUri=" + node.get("contextPartUri"), null));
	}

	private static JSONArray children(JSONObject node) {
		Object children = node.get("children");
		return children instanceof JSONArray ? (JSONArray) children : new JSONArray();
	}
}
