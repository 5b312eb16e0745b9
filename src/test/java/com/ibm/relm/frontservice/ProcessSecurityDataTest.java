/*
 * Checks how process security data is resolved and held. Missing and unknown project areas are
 * tested through the permissions endpoint, and an unknown operation name is tested directly.
 * SecurityContext is tested for its per-thread storage. The permissions helper always signs in as
 * alice and fails the test on any status but 200 before it parses the body.
 */
package com.ibm.relm.frontservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.json.JSONObject;

import java.io.StringReader;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class ProcessSecurityDataTest {

	private static JSONObject permissions(String projectId) throws Exception {
		HttpGet get = new HttpGet(RunningHost.url("permissions"));
		// Without the header the request names no project at all, which the first test expects to
		// yield an empty JSON object.
		if (projectId != null) {
			get.setHeader(ProcessSecurityData.PROJECT_ID_HEADER, projectId);
		}
		Answer answer = RunningHost.send(get, "alice", "alice");
		assertEquals(answer.body, 200, answer.status);
		return JSONObject.parse(new StringReader(answer.body));
	}

	@Test
	public void withoutAKnownProjectAreaNoActionIsAllowed() throws Exception {
		assertTrue(permissions(null).isEmpty());

		JSONObject unknownProject = permissions("no-such-project");
		// An unknown project id differs from no project: it still yields every operation in
		// ALL_OPERATIONS, each with an empty action map.
		assertEquals(PermissionsService.ALL_OPERATIONS, unknownProject.keySet());
		for (Object actions : unknownProject.values()) {
			assertTrue(unknownProject.toString(), ((JSONObject) actions).isEmpty());
		}
	}

	@Test
	public void anUnknownOperationIsRefused() {
		try {
			new ProcessSecurityData().getAllowedActions("com.ibm.relm.process.operations.unknown");
			fail("unknown operation accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void theSecurityDataBelongsToTheThreadThatSetItUntilCleared() throws Exception {
		ProcessSecurityData data = new ProcessSecurityData();
		SecurityContext.set(data);
		try {
			assertSame(data, SecurityContext.get());
			final AtomicReference<Throwable> otherThread = new AtomicReference<Throwable>();
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						// A thread that never set data must get IllegalStateException. The
						// throwable is carried back through the AtomicReference because an
						// assertion failing inside another thread would not fail this test.
						SecurityContext.get();
					} catch (Throwable t) {
						otherThread.set(t);
					}
				}
			};
			thread.start();
			// join ensures the reference is read only after the other thread has finished.
			thread.join();
			assertTrue(String.valueOf(otherThread.get()), otherThread.get() instanceof IllegalStateException);
		} finally {
			// clear runs in finally so a failing assertion cannot leave data bound to the test
			// thread for later tests.
			SecurityContext.clear();
		}
		try {
			SecurityContext.get();
			fail("cleared security data still set");
		} catch (IllegalStateException expected) {
		}
	}
}
