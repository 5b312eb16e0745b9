/*
 * Checks that the process service, reached by its interface name under service/, answers a
 * signed-in user with 200 and JSON whose granted field is false and whose message field is
 * present.
 */
package com.ibm.relm.frontservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.json.JSONObject;

import java.io.StringReader;

import org.junit.Test;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class ProcessServiceTest {

	@Test
	public void loginLicenceIsNotGranted() throws Exception {
		Answer answer = RunningHost.get("service/com.ibm.relm.frontservice.IProcessService", "alice", "alice");

		assertEquals(answer.body, 200, answer.status);
		JSONObject json = JSONObject.parse(new StringReader(answer.body));
		// The value must be exactly Boolean.FALSE; a missing field would read as null and fail.
		assertEquals(Boolean.FALSE, json.get("granted"));
		assertTrue(answer.body, json.get("message") != null);
	}
}
