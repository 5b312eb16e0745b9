/*
 * Checks how HttpUtils splits a request URI into path segments and where it reads request
 * parameters from. Segments come from the path alone, decoded, and service segments are those
 * after impactanalysis. Parameters come from a map stored in the request's HttpParams, not from
 * the query string.
 */
package com.ibm.xtools.impactanalysis.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.message.BasicHttpRequest;
import org.junit.Test;

public class HttpUtilsTest {

	private static HttpRequest get(String uri) {
		return new BasicHttpRequest("GET", uri);
	}

	@Test
	public void segmentsAfterTheServiceComeFromThePathAlone() {
		HttpRequest request = get("/impactanalysis/profiles/p%201/run?uri=http://x/a/b");

		// The leading slash yields an empty first segment, %20 is decoded to a space, and the
		// query is not split although it holds slashes.
		assertArrayEquals(new String[] { "", "impactanalysis", "profiles", "p 1", "run" }, HttpUtils.getRequestUriSegments(request));
		// The empty segment and impactanalysis are dropped from the service segments.
		assertArrayEquals(new String[] { "profiles", "p 1", "run" }, HttpUtils.getServiceSegments(request));
		assertEquals("run", HttpUtils.getLastServiceSegment(request));
		assertEquals("run", HttpUtils.getLastUriSegment(request));
		// A service with nothing after it gives an empty array rather than null.
		assertArrayEquals(new String[0], HttpUtils.getServiceSegments(get("/impactanalysis?uri=http://x/a")));
	}

	@Test
	public void firstParameterComesFromTheRequestsParameterMap() {
		HttpRequest request = get("/impactanalysis/locate?pattern=ignored");
		// With no parameter map set, the query string is ignored: the parameters are empty and the
		// lookup gives null.
		assertTrue(HttpUtils.extractRequestParameters(request).isEmpty());
		assertNull(HttpUtils.getFirstParameter(request, "pattern"));

		// The map holds an array of values per name, and getFirstParameter answers the value at
		// index 0.
		request.getParams().setParameter("com.ibm.team.jfs.request.parameter.map",
				Map.of("uri", new String[] { "http://x/first", "http://x/second" }));
		assertEquals("http://x/first", HttpUtils.getFirstParameter(request, "uri"));
		assertNull(HttpUtils.getFirstParameter(request, "pattern"));
	}
}
