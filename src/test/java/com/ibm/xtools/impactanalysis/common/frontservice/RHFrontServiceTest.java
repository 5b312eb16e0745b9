/*
 * Checks that RHFrontService's error handler adds the headers carried by an IAnalysisException to
 * a response without removing those already there. A subclass calls the handler on a 200 response
 * that already holds one X-lqe-web-oauth-url value, then reads back every value of that header in
 * order.
 */
package com.ibm.xtools.impactanalysis.common.frontservice;

import static org.junit.Assert.assertEquals;

import com.ibm.xtools.impactanalysis.common.IAnalysisException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;

public class RHFrontServiceTest {

	private static final class Analysis extends RHFrontService {
		/** The values of the X-lqe-web-oauth-url header in the response to a GET that failed with the throwable. */
		List<String> failedGet(Throwable throwable) {
			HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
			response.addHeader("X-lqe-web-oauth-url", "http://earlier");
			// The response starts with one header value, so the result shows whether the handler
			// appends or replaces.
			errorHandler(ServiceMethod.GET, new BasicHttpRequest("GET", "/impactanalysis/run"), response, throwable);
			return Arrays.stream(response.getHeaders("X-lqe-web-oauth-url")).map(h -> h.getValue()).collect(Collectors.toList());
		}
	}

	@Test
	public void errorResponsesGetTheHeadersOfAnAnalysisFailureAddedToTheirOwn() {
		Analysis analysis = new Analysis();
		IAnalysisException unauthorized = new IAnalysisException(new IllegalStateException("not authorized"),
				Map.of("X-lqe-web-oauth-url", "http://lqe/authorize"));

		// The exception's header map adds its value after the existing one, giving two values in
		// that order.
		assertEquals(List.of("http://earlier", "http://lqe/authorize"), analysis.failedGet(unauthorized));
		// An exception with only a message, only a cause, or a plain throwable leaves the header
		// as it was.
		assertEquals(List.of("http://earlier"), analysis.failedGet(new IAnalysisException("no headers")));
		assertEquals(List.of("http://earlier"), analysis.failedGet(new IAnalysisException(new IllegalStateException("x"))));
		assertEquals(List.of("http://earlier"), analysis.failedGet(new IllegalStateException("plain")));
	}
}
