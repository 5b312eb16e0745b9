/*
 * Tests two resource-loader status handlers by calling checkStatus with a dynamic-proxy request
 * and response, so no servlet container is needed. The check helper gives fixed answers to four
 * request getters and throws on any other request call, so a handler that reads anything else
 * fails the test. The response proxy records calls by method name, and the helper turns a redirect
 * into "status header-value" text.
 */
package com.ibm.relm.web.app.internal;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jazz.ajax.resource.IResourceLoaderStatusHandler;

import org.junit.Test;

public class StatusHandlersTest {

	/** Runs the handler on a request of /relm/web with the path info; answers whether it redirected, and where to. */
	private static String check(IResourceLoaderStatusHandler handler, final String pathInfo) {
		// Keyed by response method name, so a later call of the same method replaces the earlier
		// value and only the last setStatus and setHeader values are kept.
		final Map<String, Object> answered = new HashMap<String, Object>();
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(StatusHandlersTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, arguments) -> {
					switch (method.getName()) {
					case "getPathInfo":
						return pathInfo;
					case "getContextPath":
						return "/relm";
					case "getServletPath":
						return "/web";
					case "getQueryString":
						return "x=1";
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(StatusHandlersTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, arguments) -> {
					// Only the last argument is recorded: for setStatus that is the code, and for
					// setHeader(name, value) it is the value.
					answered.put(method.getName(), arguments[arguments.length - 1]);
					return null;
				});
		boolean redirected = handler.checkStatus(request, response);
		// The handler's boolean result must agree with whether it set a status at all.
		assertEquals(redirected, answered.get("setStatus") != null);
		// For example, status 301 with header value /relm/web?x=1 yields "301 /relm/web?x=1", and
		// no redirect yields null.
		return redirected ? answered.get("setStatus") + " " + answered.get("setHeader") : null;
	}

	@Test
	public void pathsWithoutAPlusAreNotRedirected() {
		RELMStatusHandler handler = new RELMStatusHandler();
		assertEquals(null, check(handler, "/projects/A%20B"));
		assertEquals(null, check(handler, "/"));
		assertEquals(null, check(handler, null));
	}

	@Test
	public void evenAnEmptyPathInfoIsRedirectedToTheServletItself() {
		RedirectStatusHandler handler = new RedirectStatusHandler();
		// An empty path info still redirects, to context path plus servlet path with the query
		// string kept, while a null path info does not.
		assertEquals("301 /relm/web?x=1", check(handler, ""));
		assertEquals(null, check(handler, null));
	}
}
