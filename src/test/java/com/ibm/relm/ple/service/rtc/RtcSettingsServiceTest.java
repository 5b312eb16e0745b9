/*
 * Checks ple/rtc_settings: an administrator's list of server URLs is reduced to context roots with
 * blanks and duplicates dropped, and the saved list is answered. A GET then reports enabled and a
 * display name for each URL. Posts from a non-administrator and relative URLs are refused, and the
 * stored list stays unchanged.
 */
package com.ibm.relm.ple.service.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.relm.ple.service.Products;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.util.Collections;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class RtcSettingsServiceTest {

	@Test
	public void administratorSavesServersAsContextRootsWithoutDuplicates() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String rtc = RtcProducts.server();

		// Three entries: the server with "/service/x?y=1" appended, the server itself, and an
		// empty string.
		Answer saved = admin.form("POST", "ple/rtc_settings", "rtcUrls", "[\"" + rtc + "/service/x?y=1\", \"" + rtc + "\", \"\"]");

		assertEquals(saved.body, 200, saved.status);
		// All three collapse into the bare server: path and query are cut back to the context
		// root, the duplicate is merged and the empty entry is dropped.
		assertEquals(Collections.singletonList(rtc), Products.jsonArray(saved));
		JSONObject settings = Products.json(admin.get("ple/rtc_settings", null));
		assertEquals(true, settings.get("enabled"));
		JSONObject server = (JSONObject) ((JSONArray) settings.get("rtcUrlsWithName")).get(0);
		assertEquals(rtc, server.get("url"));
		assertEquals("Change Management", server.get("name"));
	}

	@Test
	public void othersAndRelativeUrlsAreRefusedAndNothingChanges() throws Exception {
		Answer refused = new BrowserSession("alice").form("POST", "ple/rtc_settings", "rtcUrls", "[\"http://elsewhere/ccm\"]");
		// A non-administrator gets 500 with a message naming JazzAdmins.
		assertEquals(500, refused.status);
		assertTrue(refused.body, refused.body.contains("JazzAdmins"));

		BrowserSession admin = new BrowserSession("admin");
		// "ccm" has no scheme or host, so any status of 400 or above counts as refusal.
		Answer invalid = admin.form("POST", "ple/rtc_settings", "rtcUrls", "[\"ccm\"]");
		assertTrue(invalid.body, invalid.status >= 400);

		// After both refusals the stored list is still only the configured server.
		assertEquals(Collections.singletonList(RtcProducts.server()), Products.json(admin.get("ple/rtc_settings", null)).get("rtcUrls"));
	}
}
