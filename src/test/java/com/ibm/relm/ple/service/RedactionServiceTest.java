/*
 * Checks the redact service on one item version made by RtcProducts.newProduct, whose JSON answer
 * gives the itemVersionUri. With checkIncompleteRedaction the service only lists the versions not
 * yet redacted. A plain redact request then empties that list.
 */
package com.ibm.relm.ple.service;

import static org.junit.Assert.assertEquals;

import com.ibm.relm.ple.service.rtc.RtcProducts;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.StringReader;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class RedactionServiceTest {

	@Test
	public void redactedVersionIsNoLongerReportedAsIncompletelyRedacted() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		Object wheel = JSONObject.parse(new StringReader(RtcProducts.newProduct(admin, "Wheel"))).get("itemVersionUri");
		String uris = "[\"" + wheel + "\"]";

		// This is only a check: the wheel is listed as missing, so nothing has been redacted yet.
		JSONArray missing = Products.jsonArray(admin.form("POST", "ple/redact", "itemVersionUris", uris, "checkIncompleteRedaction", "true"));
		assertEquals(1, missing.size());
		assertEquals(wheel, ((JSONObject) missing.get(0)).get("uri"));

		Answer redacted = admin.form("POST", "ple/redact", "itemVersionUris", uris);

		assertEquals(redacted.body, 200, redacted.status);
		// After the plain request, the same check lists no version.
		assertEquals(0, Products.jsonArray(admin.form("POST", "ple/redact", "itemVersionUris", uris, "checkIncompleteRedaction", "true")).size());
	}
}
