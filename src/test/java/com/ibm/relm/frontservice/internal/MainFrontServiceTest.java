/*
 * Checks that an anonymous request to the application root is answered 301 with the web page as
 * Location, and that a query string on the root is carried over unchanged to the redirect target.
 */
package com.ibm.relm.frontservice.internal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class MainFrontServiceTest {

	@Test
	public void applicationRootRedirectsToTheWebPage() throws Exception {
		Answer answer = RunningHost.get("", null, null);

		assertEquals(301, answer.status);
		assertEquals(RunningHost.url("web"), answer.header("Location"));
	}

	@Test
	public void theQueryIsKeptAfterTheWebPage() throws Exception {
		Answer answer = RunningHost.get("?lang=en", null, null);

		assertEquals(301, answer.status);
		assertEquals(RunningHost.url("web?lang=en"), answer.header("Location"));
	}
}
