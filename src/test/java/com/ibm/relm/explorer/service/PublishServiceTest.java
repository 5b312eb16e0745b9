/*
 * Publishes a view's SPARQL queries through relmui/publish and reads them back through relmui/sgw.
 * The form carries a viewId and a JSON array of containerId and sparql pairs. The answer is a JSON
 * array of endpoint URLs, each ending in /dataservice. Removing that suffix gives the queryUri by
 * which sgw returns the stored text. The tests also cover an empty query list, a missing CSRF
 * header and text outside Latin-1.
 */
package com.ibm.relm.explorer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.json.JSONArray;

import java.io.StringReader;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class PublishServiceTest {

	private static final String TITLES = "SELECT ?s ?t WHERE { ?s <http://purl.org/dc/terms/title> ?t }";
	private static final String TYPES = "SELECT ?s ?type WHERE { ?s a ?type }";

	@Test
	public void queriesArePublishedToTheGatewayAndReadBack() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		Answer published = alice.form("POST", "relmui/publish", "viewId", "release-view",
				"queries", "[{\"containerId\":\"titles\",\"sparql\":\"" + TITLES + "\"},{\"containerId\":\"types\",\"sparql\":\"" + TYPES + "\"}]");
		assertEquals(published.body, 200, published.status);
		JSONArray endpoints = JSONArray.parse(new StringReader(published.body));
		assertEquals(2, endpoints.size());
		// Endpoints come back in the order of the queries sent, so index 0 is the titles query.
		String titles = ((String) endpoints.get(0)).replace("/dataservice", "");

		String list = alice.get("relmui/sgw", null).body;
		// The listing names each published query as viewId#containerId.
		assertTrue(list, list.contains("release-view#titles") && list.contains("release-view#types"));
		assertEquals(TITLES, alice.get("relmui/sgw?queryUri=" + titles, null).body.trim());

		// Publishing the same view and container again keeps the endpoint but replaces the stored
		// query text with TYPES.
		Answer republished = alice.form("POST", "relmui/publish", "viewId", "release-view",
				"queries", "[{\"containerId\":\"titles\",\"sparql\":\"" + TYPES + "\"}]");
		assertEquals(titles + "/dataservice", JSONArray.parse(new StringReader(republished.body)).get(0));
		assertEquals(TYPES, alice.get("relmui/sgw?queryUri=" + titles, null).body.trim());
	}

	@Test
	public void publishingNoQueriesIsRefused() throws Exception {
		Answer answer = new BrowserSession("alice").form("POST", "relmui/publish", "viewId", "empty-view", "queries", "[]");

		assertNotEquals(200, answer.status);
		assertTrue(answer.body, answer.body.contains("No queries were specified."));
	}

	@Test
	public void publishingWithoutTheSessionsCsrfHeaderIsRefused() throws Exception {
		// Same user, but requests are sent without the session's CSRF header.
		BrowserSession forged = new BrowserSession("alice").withoutCsrfHeader();

		Answer answer = forged.form("POST", "relmui/publish", "viewId", "forged-view", "queries", "[{\"containerId\":\"c\",\"sparql\":\"" + TITLES + "\"}]");

		assertNotEquals(200, answer.status);
		assertTrue(answer.body, answer.body.contains("CSRF"));
		// Nothing was stored: the listing has no forged-view entry.
		assertTrue(!forged.get("relmui/sgw", null).body.contains("forged-view"));
	}

	@Test
	public void publishedTextOutsideLatin1IsReadBackAsSent() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		String sparql = "SELECT ?s WHERE { ?s ?p \"\u03a9 \u6771\" }";

		Answer published = alice.form("POST", "relmui/publish", "viewId", "greek-view",
				"queries", "[{\"containerId\":\"omega\",\"sparql\":\"" + sparql.replace("\"", "\\\"") + "\"}]");
		assertEquals(published.body, 200, published.status);
		String endpoint = ((String) JSONArray.parse(new StringReader(published.body)).get(0)).replace("/dataservice", "");

		assertEquals(sparql, alice.get("relmui/sgw?queryUri=" + endpoint, null).body.trim());
	}
}
