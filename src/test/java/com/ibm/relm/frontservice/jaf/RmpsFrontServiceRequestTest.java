/*
 * Checks two request rules of the front service through the running host. The first is the CSRF
 * check on a form POST to relmui/publish. The second is whether an unauthenticated GET of
 * permissions is redirected to sign-in or refused with 401. Both helpers take header names and
 * values as alternating varargs, so they must come in pairs.
 */
package com.ibm.relm.frontservice.jaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class RmpsFrontServiceRequestTest {

	private static Answer publishWithoutCsrfHeader(String... headerNamesAndValues) throws Exception {
		HttpPost post = new HttpPost(RunningHost.url("relmui/publish"));
		post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("viewId", "csrf-view"), new BasicNameValuePair("queries", "[]"))));
		// Steps by two: the even index is the name and the next is its value. An odd count would
		// index past the end.
		for (int i = 0; i < headerNamesAndValues.length; i += 2) {
			post.setHeader(headerNamesAndValues[i], headerNamesAndValues[i + 1]);
		}
		return RunningHost.send(post, "alice", "alice");
	}

	@Test
	public void aServerClientWithoutCsrfHeaderPassesTheCheckOnlyWithoutReferer() throws Exception {
		Answer internal = publishWithoutCsrfHeader("User-Agent", "JazzHttpClient");
		// Passing the CSRF check is shown by reaching the publish logic, which then fails with its
		// own message for the empty queries array.
		assertFalse(internal.body, internal.body.contains("CSRF"));
		assertTrue(internal.body, internal.body.contains("No queries were specified."));

		Answer referred = publishWithoutCsrfHeader("User-Agent", "JazzHttpClient", "Referer", RunningHost.url("web"));
		// The same client with a Referer is taken as a browser call and fails the CSRF check.
		assertTrue(referred.body, referred.body.contains("CSRF"));
	}

	private static Answer anonymous(String... headerNamesAndValues) throws Exception {
		HttpGet get = new HttpGet(RunningHost.url("permissions"));
		for (int i = 0; i < headerNamesAndValues.length; i += 2) {
			get.setHeader(headerNamesAndValues[i], headerNamesAndValues[i + 1]);
		}
		return RunningHost.send(get, null, null);
	}

	@Test
	public void onlyBrowserPagesAreRedirectedToSignIn() throws Exception {
		Answer page = anonymous("Accept", "text/html");
		// Only a plain HTML request is sent to sign-in, with oauth_callback in Location. The same
		// request with a server client user agent or a Referer gets 401 instead.
		assertEquals(302, page.status);
		assertTrue(page.header("Location"), page.header("Location").contains("oauth_callback="));

		assertEquals(401, anonymous("Accept", "text/html", "User-Agent", "JazzHttpClient").status);
		assertEquals(401, anonymous("Accept", "text/html", "Referer", RunningHost.host().getJtsUrl() + "/admin").status);
	}
}
