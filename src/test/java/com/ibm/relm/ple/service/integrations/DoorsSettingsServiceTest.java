/*
 * Checks that only an administrator can change the integration's enabled switch, while another
 * user can still read it.
 */
package com.ibm.relm.ple.service.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.relm.ple.service.Products;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class DoorsSettingsServiceTest {

	@Test
	public void onlyAnAdministratorSwitchesTheIntegration() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		try {
			assertEquals(200, admin.form("POST", "ple/doors_settings", "enabled", "true").status);
			assertEquals(true, Products.json(admin.get("ple/doors_settings", null)).get("enabled"));

			Answer refused = new BrowserSession("bob").form("POST", "ple/doors_settings", "enabled", "false");
			// The refusal is recognised by the group name in its body, and the switch stays on.
			assertTrue(refused.body, refused.body.contains("JazzAdmins"));
			assertEquals(true, Products.json(new BrowserSession("bob").get("ple/doors_settings", null)).get("enabled"));
		} finally {
			// Switched back off whatever the asserts do, so later tests start disabled.
			admin.form("POST", "ple/doors_settings", "enabled", "false");
		}
		// Read after the finally block, so it checks that the reset took effect.
		assertEquals(false, Products.json(admin.get("ple/doors_settings", null)).get("enabled"));
	}
}
