/*
 * Checks how publishing a view's container queries turns them into gateway endpoints. The publish
 * call posts a JSON array of containers and gets back an array of endpoint URIs in the same
 * positions. registeredSparql then reads the text stored under one endpoint, and a bare sgw
 * request lists the registered view#container names.
 */
package com.ibm.relm.explorer.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.json.JSONArray;

import java.io.StringReader;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class SparqlGatewayUtilsTest {

	private static String registeredSparql(BrowserSession session, String endpoint) throws Exception {
		// The endpoint becomes a sgw queryUri parameter once its /dataservice part is removed, and
		// trim drops whitespace around the returned SPARQL.
		return session.get("relmui/sgw?queryUri=" + endpoint.replace("/dataservice", ""), null).body.trim();
	}

	@Test
	public void eachContainerIsRegisteredOnceWithItsTextKeptAsSentAndItsParametersFilledIn() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		// The backslashes are JSON escapes inside the posted value, so the server receives plain
		// quotes; the ]]> sequence checks that text which would close an XML CDATA section comes
		// back unchanged.
		String quoted = "SELECT ?s WHERE { ?s ?p \\\"a]]>b\\\" }";
		String templated = "SELECT ?s WHERE { ?s ?p \\\"$word$\\\" }";

		Answer published = alice.form("POST", "relmui/publish", "viewId", "R&D <gateway view>", "queries", "[{\"containerId\":\"quoted\",\"sparql\":\"" + quoted
				+ "\"},null,{\"containerId\":\"quoted\",\"sparql\":\"SELECT * WHERE { ?s ?p ?o }\"},{\"containerId\":\"empty\",\"sparql\":\"\"},"
				+ "{\"containerId\":\"templated\",\"sparql\":\"" + templated + "\",\"parameterValues\":{\"word\":{\"type\":\"string\",\"value\":\"hello\"}}}]");

		assertEquals(published.body, 200, published.status);
		JSONArray endpoints = JSONArray.parse(new StringReader(published.body));
		// There is one entry per posted slot: the null container and the one with empty SPARQL get
		// empty strings, and the repeated quoted container shares the first endpoint and keeps the
		// first text.
		assertEquals(5, endpoints.size());
		assertEquals("", endpoints.get(1));
		assertEquals("", endpoints.get(3));
		assertEquals(endpoints.get(0), endpoints.get(2));
		assertEquals("SELECT ?s WHERE { ?s ?p \"a]]>b\" }", registeredSparql(alice, (String) endpoints.get(0)));
		assertEquals("SELECT ?s WHERE { ?s ?p \"hello\" }", registeredSparql(alice, (String) endpoints.get(4)));
		String list = alice.get("relmui/sgw", null).body;
		assertTrue(list, list.contains("R&D <gateway view>#quoted") && !list.contains("R&D <gateway view>#empty"));
	}

	@Test
	public void publishingWithoutQueriesIsRefused() throws Exception {
		Answer answer = new BrowserSession("alice").form("POST", "relmui/publish", "viewId", "no-queries-view");

		assertNotEquals(200, answer.status);
		assertTrue(answer.body, answer.body.contains("The \\\"queries\\\" parameter is required."));
	}
}
