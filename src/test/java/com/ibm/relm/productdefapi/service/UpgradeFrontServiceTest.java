/*
 * Checks the upgrade endpoint: any user may read the status, only an administrator may PUT, and an
 * administrator's POST starts a new run. The new run's report appears only some time after the
 * POST returns, so the test polls for it.
 */
package com.ibm.relm.productdefapi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.apache.http.client.methods.HttpPut;
import org.junit.Test;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

/** GET|PUT|POST productdef/upgrade. */
public class UpgradeFrontServiceTest {

	@Test
	public void anAdministratorRerunsTheRegisteredStepsAndTheInfoShowsTheNewRun() throws Exception {
		Answer before = ProductDefinitionRequests.get("productdef/upgrade", "bob");
		assertEquals(before.body, 200, before.status);
		assertTrue(before.body, before.body.startsWith("Upgrade status=COMPLETED_SUCCESSFULLY"));
		assertTrue(before.body, before.body.contains("Create the tracked resource set base, COMPLETED_SUCCESSFULLY"));

		Answer refused = ProductDefinitionRequests.send(new HttpPut(RunningHost.url("productdef/upgrade")), "bob");
		assertEquals(500, refused.status);
		assertTrue(refused.body, refused.body.contains("JazzAdmins"));
		assertEquals(200, ProductDefinitionRequests.send(new HttpPut(RunningHost.url("productdef/upgrade")), "admin").status);
		// An administrator's PUT succeeds but leaves the report text exactly as it was.
		assertEquals(before.body, ProductDefinitionRequests.get("productdef/upgrade", "admin").body);

		// The pause of just over a second gives the new run's report a chance to differ from the
		// earlier one, which assertNotEquals below requires.
		Thread.sleep(1100);
		assertEquals(200, ProductDefinitionRequests.post("productdef/upgrade", "admin", "").status);
		String after = before.body;
		// Polls every 100 ms, at most 600 times (about 60 seconds), until the report both differs
		// from the earlier one and shows success again.
		for (int i = 0; i < 600 && (after.equals(before.body) || !after.startsWith("Upgrade status=COMPLETED_SUCCESSFULLY")); i++) {
			Thread.sleep(100);
			after = ProductDefinitionRequests.get("productdef/upgrade", "admin").body;
		}
		assertTrue(after, after.startsWith("Upgrade status=COMPLETED_SUCCESSFULLY"));
		assertNotEquals(before.body, after);
	}
}
