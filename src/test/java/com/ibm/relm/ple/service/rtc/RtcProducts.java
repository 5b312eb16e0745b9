package com.ibm.relm.ple.service.rtc;

import com.ibm.relm.ple.service.Products;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import standin.host.AppSettings;
import standin.host.BrowserSession;
import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

/** Products connected to the stand-in change-management server's streams and baselines, as the web client connects them. */
public final class RtcProducts {

	private RtcProducts() {
	}

	/** The stand-in change-management server (streams and baselines of stubs/.../standin/rtc-data.properties). */
	public static String server() throws Exception {
		RunningHost.host();
		return AppSettings.getInstance().getString("standin.rtc.url");
	}

	/** The site (context configuration version, part, item version) of the first child below the part (null: the top). */
	public static String childSite(BrowserSession session, String configVersionId, String partUri) throws Exception {
		String query = "ple/product_tree?contextConfigVersionUri=" + Products.resource(configVersionId) + (partUri == null ? "" : "&contextPartUri=" + partUri);
		JSONObject child = (JSONObject) ((JSONArray) Products.json(session.get(query, null)).get("children")).get(0);
		JSONObject site = new JSONObject();
		site.put("contextConfigVersionUri", child.get("contextConfigVersionUri"));
		site.put("contextPartUri", child.get("contextPartUri"));
		site.put("itemVersionUri", child.get("uri"));
		return site.toString();
	}

	/** Creates a product with one item version; answers that item version's site. */
	public static String newProduct(BrowserSession session, String title) throws Exception {
		String product = Products.create(session, title);
		Products.createItem(session, product, title, "[]");
		return childSite(session, product, null);
	}

	/** Connects the item version of the site to the stream. */
	public static Answer connectStream(BrowserSession session, String site, String streamUuid, String streamName) throws Exception {
		return session.form("POST", "ple/connect_to_rtc", "site", site, "rtcServer", server(), "streamUuid", streamUuid, "name", streamName);
	}

	/** The site's item version as the product tree shows it. */
	public static JSONObject node(BrowserSession session, String site) throws Exception {
		JSONObject json = JSONObject.parse(new java.io.StringReader(site));
		return Products.json(session.get("ple/product_tree?contextConfigVersionUri=" + json.get("contextConfigVersionUri")
				+ "&contextPartUri=" + json.get("contextPartUri"), null));
	}
}
