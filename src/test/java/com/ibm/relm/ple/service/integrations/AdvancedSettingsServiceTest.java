/*
 * Checks that the advanced settings are saved and read back key by key, and that a save missing
 * keys is refused and leaves them as they were.
 */
package com.ibm.relm.ple.service.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.relm.ple.service.Products;
import com.ibm.relm.ple.service.rtc.variability.ConditionFactory;
import com.ibm.team.json.JSONObject;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class AdvancedSettingsServiceTest {

	@Test
	public void eachIntegrationIsSwitchedOnItsOwn() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		// Read first so the finally block can put the settings back for later tests.
		JSONObject before = Products.json(admin.get("ple/advanced_settings", null));
		try {
			Answer saved = admin.form("POST", "ple/advanced_settings", "settings",
					"{\"product_export\": true, \"advanced_import\": false, \"variable_include\": true}");

			assertEquals(saved.body, 200, saved.status);
			JSONObject settings = Products.json(admin.get("ple/advanced_settings", null));
			assertEquals(true, settings.get("product_export"));
			assertEquals(false, settings.get("advanced_import"));
			assertEquals(true, settings.get("variable_include"));
			// The variable_include switch is seen directly through ConditionFactory in the test's
			// own process.
			assertTrue(ConditionFactory.isVariabilityEnabled());

			// Only one of the three keys is sent, and the service answers with a status of 400 or
			// more.
			Answer incomplete = admin.form("POST", "ple/advanced_settings", "settings", "{\"product_export\": false}");
			assertTrue(incomplete.body, incomplete.status >= 400);
			// The stored settings still equal those read before the refused save.
			assertEquals(settings, Products.json(admin.get("ple/advanced_settings", null)));
		} finally {
			admin.form("POST", "ple/advanced_settings", "settings", before.toString());
		}
	}
}
