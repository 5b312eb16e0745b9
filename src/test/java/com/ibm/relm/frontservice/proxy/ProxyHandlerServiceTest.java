/*
 * Checks the processProxy endpoint end to end. The target URI goes URL-encoded in the uri
 * parameter, and GET and PUT are forwarded so the process service's project area XML comes back in
 * the body. A missing uri, or one on another server, is answered 500 with a message.
 */
package com.ibm.relm.frontservice.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class ProxyHandlerServiceTest {

	@Test
	public void projectAreasAreProxied() throws Exception {
		String projectAreas = RunningHost.host().getJtsUrl() + "/process/project-areas";
		Answer answer = RunningHost.get("processProxy?uri=" + URLEncoder.encode(projectAreas, "UTF-8"), "alice", "alice");

		assertEquals(answer.body, 200, answer.status);
		// The prefixed name attribute shows the project area XML from the process service reached
		// the client.
		assertTrue(answer.body, answer.body.contains("jp06:name=\"RELM Sample\""));
	}

	@Test
	public void putIsProxiedAsPut() throws Exception {
		String projectArea = RunningHost.host().getJtsUrl() + "/process/project-areas/relm-sample";
		// PUT goes through a BrowserSession signed in as alice rather than basic credentials. The
		// answer must still be the project area document.
		Answer answer = new BrowserSession("alice").send("PUT", "processProxy?uri=" + URLEncoder.encode(projectArea, "UTF-8"), null);

		assertEquals(answer.body, 200, answer.status);
		assertTrue(answer.body, answer.body.contains("jp06:name=\"RELM Sample\""));
	}

	@Test
	public void missingUriIsAnError() throws Exception {
		Answer answer = RunningHost.get("processProxy", "alice", "alice");

		assertEquals(500, answer.status);
		// With no uri parameter at all, the proxy fails with 500 and this message.
		assertTrue(answer.body, answer.body.contains("No proxy URI specified"));
	}

	@Test
	public void uriOfAnotherServerIsRefused() throws Exception {
		Answer answer = RunningHost.get("processProxy?uri=" + URLEncoder.encode("http://example.org/jts/process/project-areas", "UTF-8"), "alice", "alice");

		assertEquals(500, answer.status);
		// A host other than the running host's JTS is refused before any forwarding.
		assertTrue(answer.body, answer.body.contains("is Invalid Proxy URI"));
	}
}
