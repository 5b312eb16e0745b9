/*
 * Checks which target URIs processProxy forwards to. The uri parameter must point at the process
 * service on the same host and port as getJtsUrl, with scheme and host matched regardless of case.
 * Another port or another path under the same server is answered 500 with "is Invalid Proxy URI".
 */
package com.ibm.relm.frontservice.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.URLEncoder;

import org.junit.Test;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class ProxyHandlerServiceTargetTest {

	private static Answer proxy(String uri) throws Exception {
		return RunningHost.get("processProxy?uri=" + URLEncoder.encode(uri, "UTF-8"), "alice", "alice");
	}

	@Test
	public void theTargetMustBeTheProcessServiceOnTheSameServerWhateverTheCaseOfItsHost() throws Exception {
		URI jts = URI.create(RunningHost.host().getJtsUrl());

		// Only the case of the scheme and host differs from the JTS URL, and the request must
		// still pass.
		Answer upperCaseHost = proxy("HTTP://" + jts.getHost().toUpperCase() + ":" + jts.getPort() + jts.getPath() + "/process/project-areas");
		assertEquals(upperCaseHost.body, 200, upperCaseHost.status);

		// The same host with the next port up is refused.
		Answer otherPort = proxy("http://" + jts.getHost() + ":" + (jts.getPort() + 1) + jts.getPath() + "/process/project-areas");
		assertEquals(500, otherPort.status);
		assertTrue(otherPort.body, otherPort.body.contains("is Invalid Proxy URI"));

		// Same server and port, but /users is not the process service path and is refused.
		Answer otherService = proxy(jts + "/users");
		assertEquals(500, otherService.status);
		assertTrue(otherService.body, otherService.body.contains("is Invalid Proxy URI"));
	}
}
