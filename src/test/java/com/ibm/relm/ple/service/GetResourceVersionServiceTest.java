/*
 * Reads the details of a freshly created product: name, type, URI, version, favourite flag and
 * creator name. An unknown path segment answers 409 with a message naming it.
 */
package com.ibm.relm.ple.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.json.JSONObject;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class GetResourceVersionServiceTest {

	@Test
	public void readsProductVersionDetails() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Boat");

		JSONObject details = Products.json(admin.get("ple/get_resource_version?itemVersionUri=" + Products.resource(product), null));

		assertEquals("Boat", details.get("name"));
		assertEquals("configVersion", details.get("type"));
		assertEquals(Products.resource(product), details.get("uri"));
		// The version number comes back as the string "1", not a number.
		assertEquals("1", details.get("version"));
		assertEquals(Boolean.TRUE, details.get("isFavorite"));
		assertEquals("Administrator", details.get("creatorName"));
	}

	@Test
	public void unknownVersionIsReportedMissing() throws Exception {
		Answer answer = new BrowserSession("admin").get("ple/get_resource_version?itemVersionUri=" + Products.resource("itemVersion_999999"), null);

		// The lookup fails with 409 rather than 404, and the body names the missing segment.
		assertEquals(answer.body, 409, answer.status);
		assertTrue(answer.body, answer.body.contains("itemVersion_999999 does not exist"));
	}
}
