/*
 * Checks licence lookup rules through the running host. The relmUser licence is looked up as the
 * trial file, and that file's absence is reported in the reason phrase. A path two levels below
 * the service answers 200 with an empty body instead of being checked as a licence name.
 */
package com.ibm.relm.license.internal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class RELMLicenseServiceRulesTest {

	@Test
	public void userLicenceIsTheTrialFileAndOnlyALicenceNameDirectlyBelowTheServiceIsLookedUp() throws Exception {
		Answer user = RunningHost.get("license/relmUser", "alice", "alice");
		assertEquals("Could not find license file RELM_User_Trial.jar.", user.response.getStatusLine().getReasonPhrase());

		// license/enterprise on its own is refused with 400 as unrecognized, so the extra segment
		// is what skips the lookup.
		Answer deeper = RunningHost.get("license/enterprise/key", "alice", "alice");
		assertEquals(200, deeper.status);
		assertEquals("", deeper.body);
	}
}
