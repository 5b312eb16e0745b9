package com.ibm.relm.ple.service;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.StringReader;

import standin.host.BrowserSession;
import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

/** Product requests that the product-line tests share, sent in a user's browser session. */
public final class Products {

	private Products() {
	}

	/** The URI of a product-definition resource, e.g. "configurationVersion_1". */
	public static String resource(String id) throws Exception {
		return RunningHost.url("productdef/resource/" + id);
	}

	public static JSONObject json(Answer answer) throws Exception {
		return JSONObject.parse(new StringReader(answer.body));
	}

	public static JSONArray jsonArray(Answer answer) throws Exception {
		return JSONArray.parse(new StringReader(answer.body));
	}

	/** Creates a product without dimensions and answers its configuration version's path segment. */
	public static String create(BrowserSession session, String title) throws Exception {
		return (String) json(session.form("POST", "ple/create_config_version", "title", title, "dimensions", "[]")).get("pathSegment");
	}

	/** Creates an item version directly below the product's configuration version. */
	public static Answer createItem(BrowserSession session, String configVersionId, String title, String dimensions) throws Exception {
		return session.form("POST", "ple/create_item_version", "configVersionUri", resource(configVersionId), "title", title, "dimensions", dimensions);
	}

	/** The tree of the product's configuration version with its direct children. */
	public static JSONObject tree(BrowserSession session, String configVersionId) throws Exception {
		return json(session.get("ple/product_tree?rootPathSegment=" + configVersionId, null));
	}
}
