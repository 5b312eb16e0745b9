/*
 * Tests how the SPARQL service turns failures of the query engine's client into its own exceptions
 * and results. failingWith builds the service on a proxy client whose execute call records the
 * request URI in targets and throws the given failure, so each case decides only which failure
 * occurs. A 500 whose Link header has rel="help" becomes an authorization demand. A 500 without it
 * becomes an empty result or a message box, depending on the media type. A 503 becomes a message
 * box, a 404 becomes a warning, and a 400 passes through unchanged.
 */
package com.ibm.relm.lqe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsRequest;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.junit.Test;

import standin.host.RunningHost;

/** The query engine's failures as the service reports them, with the engine found through the running host's discovery. */
public class LqeSparqlServiceQueryTest {

	/**
	 * Shared by every service made in one test, so the first request's target sits at index 0 and
	 * the next at 1. JUnit makes a new instance for each test, so the list starts empty.
	 */
	private final List<String> targets = new ArrayList<String>();

	/** A service whose client sends nothing: it records the target of each request and fails with the failure. */
	private LqeSparqlService failingWith(final Exception failure) throws Exception {
		RunningHost.host();
		IBasicJfsClient client = (IBasicJfsClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IBasicJfsClient.class },
				(proxy, method, arguments) -> {
					if ("execute".equals(method.getName())) {
						targets.add(((JfsRequest) arguments[0]).getRequest().getRequestLine().getUri());
						// The failure is thrown only after the target is recorded, so targets
						// holds the URI even though no answer is ever given.
						throw failure;
					}
					// Any other client method answers null.
					return null;
				});
		return LqeSparqlService.create(client);
	}

	private static RmpsRuntimeException engineError(Header... headers) {
		// The third argument is the explanation the service passes on to its message box, as the
		// 500 and 503 cases check.
		return new RmpsRuntimeException(500, "Internal error", "The engine failed.", headers);
	}

	@Test
	public void anInternalErrorWithAHelpLinkAsksForAuthorization() throws Exception {
		Header help = new BasicHeader("Link", "<http://localhost/lqe/authorize>; rel=\"help\"");
		// Both SPARQL result media types get the same treatment when the help link is present.
		for (String accept : new String[] { "application/sparql-results+xml", "application/sparql-results+json" }) {
			try {
				failingWith(engineError(help)).executeQuery(LqeSparqlService.QueryType.REGULAR, "SELECT * {}", accept);
				fail("no authorization asked for");
			} catch (LqeUnauthorizedException expected) {
				// The help link's target comes back under the X-lqe-web-oauth-url response header.
				assertEquals("http://localhost/lqe/authorize", expected.getResponseHeaders().get("X-lqe-web-oauth-url"));
			}
		}
		try {
			failingWith(engineError(help)).testLqeAuth();
			fail("no authorization asked for");
		} catch (LqeUnauthorizedException expected) {
			assertEquals("http://localhost/lqe/authorize", expected.getAuthUrl());
		}
		// A link with any other relation is not an authorization demand, so testLqeAuth returns
		// normally.
		failingWith(engineError(new BasicHeader("Link", "<http://localhost/lqe/doc>; rel=\"describedby\""))).testLqeAuth();
	}

	@Test
	public void theHelpLinkIsFoundAmongOtherLinks() throws Exception {
		// The header holds two comma-separated links and the help link is second, so the service
		// must look through all of them.
		Header links = new BasicHeader("Link", "<http://localhost/lqe/doc>; rel=\"describedby\", <http://localhost/lqe/authorize>; rel=\"help\"");
		try {
			failingWith(engineError(links)).testLqeAuth();
			fail("no authorization asked for");
		} catch (LqeUnauthorizedException expected) {
			assertEquals("http://localhost/lqe/authorize", expected.getAuthUrl());
		}
	}

	@Test
	public void anInternalErrorIsAnEmptyResultExceptForJson() throws Exception {
		// Without a media type, a 500 yields an iterator with no results instead of an exception.
		assertFalse(failingWith(engineError()).executeQuery(LqeSparqlService.QueryType.REGULAR, "SELECT * {}").hasNext());
		try {
			failingWith(engineError()).executeQuery(LqeSparqlService.QueryType.REGULAR, "SELECT * {}", "application/sparql-results+json");
			fail("an internal error gave results");
		} catch (MessageBoxException expected) {
			assertEquals("The engine failed.", expected.getExplanation());
		}
		try {
			// A 503 is reported even without a media type, and its headers are null.
			failingWith(new RmpsRuntimeException(503, "Unavailable", "Try later.", null)).executeQuery(LqeSparqlService.QueryType.REGULAR, "SELECT * {}");
			fail("an unavailable engine gave results");
		} catch (MessageBoxException expected) {
			assertEquals("Try later.", expected.getExplanation());
		}
	}

	@Test
	public void aMissingEngineIsAWarningAndOtherClientErrorsPassOn() throws Exception {
		LqeSparqlService service = failingWith(new JfsException(404, "Not found", ""));
		try {
			// The full-text query type sends its request to the fullText endpoint, as the check
			// after the catch shows. A 404 there becomes a warning rather than an error.
			service.executeQuery(LqeSparqlService.QueryType.FULL_TEXT, "title", "application/sparql-results+xml");
			fail("a missing engine gave results");
		} catch (MessageBoxException expected) {
			assertEquals(MessageBoxException.Type.WARNING, expected.getType());
		}
		assertEquals(LqeSparqlService.getLqeEndpoints().fullText, targets.get(0));
		try {
			// A 400 is rethrown as the same JfsException with its status kept, and its request
			// went to the sparql endpoint.
			failingWith(new JfsException(400, "Bad query", "")).executeQuery(LqeSparqlService.QueryType.REGULAR, "SELECT", "application/sparql-results+xml");
			fail("a bad query gave results");
		} catch (JfsException expected) {
			assertEquals(400, expected.getStatusCode());
		}
		assertEquals(LqeSparqlService.getLqeEndpoints().sparql, targets.get(1));
	}
}
