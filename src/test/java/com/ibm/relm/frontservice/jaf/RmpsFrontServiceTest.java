/*
 * Checks RmpsFrontService directly, without a server. It covers how doGet turns a status or a
 * failure from rmpsGet into a JSON message box, and the plain-text form of that box for one
 * client. It also covers the internal-call check and the splitting of the request path into
 * service segments. The get helper overrides rmpsGet to set a status and optionally throw, then
 * returns the response that doGet filled in.
 */
package com.ibm.relm.frontservice.jaf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.nls.Messages;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

public class RmpsFrontServiceTest {

	/** Answers GET test/path as the service would: sets the status, then throws the failure if there is one. */
	private static HttpResponse get(final int status, final RuntimeException failure, String userAgent) throws Exception {
		RmpsFrontService service = new RmpsFrontService() {
			@Override
			protected void rmpsGet(HttpRequest request, HttpResponse response) {
				response.setStatusCode(status);
				if (failure != null) {
					// The failure is thrown after the status is set, so doGet sees both and the
					// cases below show which one wins.
					throw failure;
				}
			}
		};
		BasicHttpRequest request = new BasicHttpRequest("GET", "http://localhost/relm/test/path");
		if (userAgent != null) {
			request.setHeader("User-Agent", userAgent);
		}
		HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		service.doGet(request, response);
		return response;
	}

	private static JSONObject json(HttpResponse response) throws Exception {
		return JSONObject.parse(new StringReader(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8)));
	}

	@Test
	public void failuresAreSentAsJsonMessageBoxesWithTheirStatus() throws Exception {
		HttpResponse statusOnly = get(404, null, null);
		// A non-2xx status set without an exception is treated as an internal error. The response
		// becomes 500, with the internal error summary and an explanation naming
		// RmpsRuntimeException.
		assertEquals(500, statusOnly.getStatusLine().getStatusCode());
		assertEquals(Messages.getClientString("RmpsFrontService.InternalError"), json(statusOnly).get("summary"));
		assertTrue(String.valueOf(json(statusOnly).get("explanation")).contains("should use RmpsRuntimeException"));

		// The exception's own status replaces the 200 set before it, and its message goes into the
		// explanation.
		HttpResponse reported = get(200, new RmpsRuntimeException(404, "no such thing"), null);
		assertEquals(404, reported.getStatusLine().getStatusCode());
		assertTrue(String.valueOf(json(reported).get("explanation")).contains("no such thing"));

		HttpResponse messageBox = get(200, new MessageBoxException(MessageBoxException.Type.WARNING, "Careful"), null);
		// A MessageBoxException is answered 409, keeping its summary and its type name.
		assertEquals(409, messageBox.getStatusLine().getStatusCode());
		assertEquals("Careful", json(messageBox).get("summary"));
		assertEquals("WARNING", json(messageBox).get("type"));

		HttpResponse unsupported = get(200, new UnsupportedOperationException("Copying."), null);
		// The exception's message is appended after a fixed sentence in the summary.
		assertEquals("This operation is not supported yet. Copying.", json(unsupported).get("summary"));

		HttpResponse put = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		// A subclass that overrides nothing answers PUT with 405. The explanation names the method
		// and the path after the context root.
		new RmpsFrontService() {
		}.doPut(new BasicHttpRequest("PUT", "http://localhost/relm/test/path"), put);
		assertEquals(405, put.getStatusLine().getStatusCode());
		assertTrue(String.valueOf(json(put).get("explanation")).contains("PUT not supported on test/path"));
	}

	@Test
	public void queryEngineClientsGetTheMessageAsPlainText() throws Exception {
		// With the LQE/1.0 user agent the same box is written as text/plain. Summary, explanation
		// and user action are separated by blank lines, and the text ends with a single newline.
		HttpResponse response = get(200, new MessageBoxException(MessageBoxException.Type.ERROR, "Failed").setExplanation("Why").setUserAction("Retry"), "LQE/1.0");

		assertEquals(409, response.getStatusLine().getStatusCode());
		assertEquals("text/plain", response.getFirstHeader("Content-Type").getValue());
		assertEquals("Failed\n\nWhy\n\nRetry\n", EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
	}

	private static BasicHttpRequest request(String... headerNamesAndValues) {
		BasicHttpRequest request = new BasicHttpRequest("POST", "http://localhost/relm/configure");
		for (int i = 0; i < headerNamesAndValues.length; i += 2) {
			request.setHeader(headerNamesAndValues[i], headerNamesAndValues[i + 1]);
		}
		return request;
	}

	@Test
	public void onlyMarkedCallsAndServerClientsWithoutRefererAreInternal() {
		// The marker header alone is enough, even alongside a Referer from another site.
		RmpsFrontService.checkForInternalRestCall(request("X-ibm-rmps-internal", "true", "Referer", "http://elsewhere/"));
		RmpsFrontService.checkForInternalRestCall(request("User-Agent", "JazzHttpClient"));
		// Without a Referer, a commons HttpClient agent is taken as a server client just like the
		// first agent.
		RmpsFrontService.checkForInternalRestCall(request("User-Agent", "Jakarta Commons-HttpClient/3.1"));
		// Each of these is refused with 403: a server client with a Referer, a browser agent, and
		// a request with no headers at all.
		for (BasicHttpRequest outside : new BasicHttpRequest[] { request("User-Agent", "JazzHttpClient", "Referer", "http://localhost/relm/web"),
				request("User-Agent", "Mozilla/5.0"), request() }) {
			try {
				RmpsFrontService.checkForInternalRestCall(outside);
				fail("taken as internal: " + java.util.Arrays.toString(outside.getAllHeaders()));
			} catch (RmpsRuntimeException expected) {
				assertEquals(403, expected.getStatusCode());
			}
		}
	}

	@Test
	public void theServicePathIsSplitAfterTheContextRootWithoutOuterSlashes() {
		// Segments are taken from the path after /relm, with leading and trailing slashes dropped
		// even when doubled. The query string is ignored.
		assertArrayEquals(new String[] { "relmui", "publish" }, RmpsFrontService.getServiceSegments(new BasicHttpRequest("GET", "http://h/relm/relmui/publish//?x=1")));
		// The bare context root yields one empty segment, not an empty array.
		assertArrayEquals(new String[] { "" }, RmpsFrontService.getServiceSegments(new BasicHttpRequest("GET", "http://h/relm")));
	}
}
