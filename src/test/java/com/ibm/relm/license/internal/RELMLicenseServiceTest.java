/*
 * Asks the running host for licences by name and checks the status and reason phrase. A known
 * licence whose file is absent gives 404 naming the file, while an unknown name gives 400.
 */
package com.ibm.relm.license.internal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class RELMLicenseServiceTest {

	@Test
	public void knownLicencesHaveNoFileAndUnknownOnesAreNotRecognized() throws Exception {
		Answer functional = RunningHost.get("license/functional", "alice", "alice");
		assertEquals(404, functional.status);
		assertEquals("Could not find license file RELM_Internal.jar.", functional.response.getStatusLine().getReasonPhrase());
		// relmUser is a known name too, so it also fails with 404 rather than 400.
		assertEquals(404, RunningHost.get("license/relmUser", "alice", "alice").status);

		Answer unknown = RunningHost.get("license/enterprise", "alice", "alice");
		assertEquals(400, unknown.status);
		assertEquals("License enterprise is not recognized.", unknown.response.getStatusLine().getReasonPhrase());
	}
}
