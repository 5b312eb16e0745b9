/*
 * Checks the RQM settings at ple/rqm_settings: an administrator's baselineStateGroup is saved
 * trimmed (" approved " reads back as "approved"), a non-administrator's post is refused with a
 * message naming JazzAdmins and changes nothing, and a blank group reads back as "published". The
 * finally block restores enabled=true with a blank group, so later tests see that default even
 * when an assertion fails.
 */
package com.ibm.relm.ple.service.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.relm.ple.service.Products;
import com.ibm.team.json.JSONObject;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class RqmSettingsServiceTest {

	@Test
	public void administratorSetsTheBaselineStateGroupAndABlankOneMeansPublished() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		try {
			assertEquals(200, admin.form("POST", "ple/rqm_settings", "enabled", "false", "baselineStateGroup", " approved ").status);
			JSONObject saved = Products.json(admin.get("ple/rqm_settings", null));
			assertEquals(false, saved.get("enabled"));
			assertEquals("approved", saved.get("baselineStateGroup"));

			Answer refused = new BrowserSession("alice").form("POST", "ple/rqm_settings", "enabled", "true", "baselineStateGroup", "draft");
			assertTrue(refused.body, refused.body.contains("JazzAdmins"));
			assertEquals("approved", Products.json(admin.get("ple/rqm_settings", null)).get("baselineStateGroup"));
		} finally {
			assertEquals(200, admin.form("POST", "ple/rqm_settings", "enabled", "true", "baselineStateGroup", " ").status);
		}
		assertEquals("published", Products.json(admin.get("ple/rqm_settings", null)).get("baselineStateGroup"));
	}
}
