/*
 * Checks the permissions endpoint of the running host over HTTP. The project is chosen by the
 * PROJECT_ID_HEADER header, and credentials travel with each request. The JSON body maps each
 * operation to an object keyed by the actions allowed. A member gets the actions its roles grant,
 * a non-member gets an empty map, and missing or wrong credentials get 401.
 */
package com.ibm.relm.frontservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.team.json.JSONObject;

import java.io.StringReader;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class PermissionsServiceTest {

	@Test
	public void signedInUserGetsTheActionsHisRolesAllowInTheProjectArea() throws Exception {
		HttpGet get = new HttpGet(RunningHost.url("permissions"));
		get.setHeader(ProcessSecurityData.PROJECT_ID_HEADER, "relm-sample");
		Answer answer = RunningHost.send(get, "alice", "alice");

		// The body is the assertion message, so a failing status shows the server's own
		// explanation.
		assertEquals(answer.body, 200, answer.status);
		JSONObject products = (JSONObject) JSONObject.parse(new StringReader(answer.body)).get(ProcessSecurityData.Operations.PRODUCTS);
		assertEquals(Boolean.TRUE, products.get(ProcessSecurityData.Actions.BRANCH));
		// Granted actions appear as keys mapped to TRUE. An action that is not granted is absent
		// from the map rather than mapped to false.
		assertFalse(answer.body, products.containsKey(ProcessSecurityData.Actions.REDACT));
	}

	@Test
	public void userOutsideTheProjectAreaIsAllowedNothing() throws Exception {
		HttpGet get = new HttpGet(RunningHost.url("permissions"));
		get.setHeader(ProcessSecurityData.PROJECT_ID_HEADER, "second");
		Answer answer = RunningHost.send(get, "bob", "bob");

		assertEquals(answer.body, 200, answer.status);
		JSONObject views = (JSONObject) JSONObject.parse(new StringReader(answer.body)).get(ProcessSecurityData.Operations.VIEWS);
		// The operation key is still present for the outsider, but its action map has no entries.
		assertTrue(answer.body, views.isEmpty());
	}

	@Test
	public void requestWithoutCredentialsIsRefused() throws Exception {
		Answer answer = RunningHost.get("permissions", null, null);

		assertEquals(401, answer.status);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		Answer answer = RunningHost.get("permissions", "admin", "wrong");

		assertEquals(401, answer.status);
	}
}
