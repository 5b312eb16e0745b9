/*
 * Runs the compare service over HTTP. A product is baselined and then given a new child, and the
 * comparison is asked for in two ways that must give the same result. A fresh product with no
 * baseline must instead return a no-predecessor title.
 */
package com.ibm.relm.ple.service;

import static org.junit.Assert.assertEquals;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.net.URLEncoder;

import org.junit.Test;

import standin.host.BrowserSession;

/** A configuration compared with its baseline, or with nothing when it has none. */
public class CompareServiceTest {

	/**
	 * Sends a GET to the compare service with a query string the caller has already encoded, and
	 * parses the reply as one JSON object.
	 */
	private static JSONObject compare(BrowserSession session, String query) throws Exception {
		return Products.json(session.get("ple/compare?" + query, null));
	}

	/**
	 * URL-encodes the full resource URI of a path segment so it can be used as a query parameter
	 * value.
	 */
	static String uri(String id) throws Exception {
		return URLEncoder.encode(Products.resource(id), "UTF-8");
	}

	@Test
	public void aStreamIsComparedWithItsLastBaseline() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Scooter");
		String baseline = (String) Products.json(admin.form("POST", "ple/create_baseline", "configVersionUri", Products.resource(product), "baselineName", "B1")).get("pathSegment");
		Products.createItem(admin, product, "Kickstand", "[]");

		// Comparing the stream alone must pick its last baseline as the left side. So both
		// requests must give a baseline tree on the left and the stream on the right, and
		// Kickstand, created after the baseline, must show as an added child.
		for (JSONObject result : new JSONObject[] { compare(admin, "leftConfigVersionUri=" + uri(product)),
				compare(admin, "leftConfigVersionUri=" + uri(baseline) + "&rightConfigVersionUri=" + uri(product)) }) {
			JSONObject left = (JSONObject) ((JSONArray) ((JSONObject) result.get("tree1")).get("items")).get(0);
			JSONObject right = (JSONObject) ((JSONArray) ((JSONObject) result.get("tree2")).get("items")).get(0);
			assertEquals(Products.resource(baseline), left.get("uri"));
			assertEquals(Products.resource(product), right.get("uri"));
			JSONObject added = (JSONObject) ((JSONArray) right.get("children")).get(0);
			assertEquals("Kickstand", added.get("name"));
			assertEquals("add", added.get("diffType"));
		}
		// This second Scooter product has no baseline. The reply has nothing to compare against,
		// so it carries the product title under noPredecessorTitle.
		assertEquals("Scooter", compare(admin, "leftConfigVersionUri=" + uri(Products.create(admin, "Scooter"))).get("noPredecessorTitle"));
	}
}
