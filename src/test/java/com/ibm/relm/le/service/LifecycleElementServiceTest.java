/*
 * Checks the relmle/le service through a BrowserSession for a project member. Folders and artifact
 * elements are created by JSON POST, with the new resource's URL in the Location header, and are
 * then listed, read, executed, changed and deleted. It also covers identifier clashes and autoId
 * renumbering, deploying the sample twice, an empty list outside any project area, and refusal for
 * a user without the modify action.
 */
package com.ibm.relm.le.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.StringReader;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class LifecycleElementServiceTest {

	private static final String ELEMENT = "http://relm.ibm.com/ae/ArtifactElement";
	/**
	 * A SPARQL query stored in every element created here. It selects every resource with a
	 * dcterms title, so its results include the folder.
	 */
	private static final String TEMPLATE = "PREFIX dcterms: <http://purl.org/dc/terms/> SELECT ?r ?t WHERE { ?r dcterms:title ?t }";

	/**
	 * The JSON is built by concatenation, so the values must hold no quote or backslash; every
	 * value passed here, the template included, has none.
	 */
	private static Answer create(BrowserSession session, String path, String type, String id, String title) throws Exception {
		return session.send("POST", path, "application/json",
				"{\"type\":\"" + type + "\",\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"sparqlTemplate\":\"" + TEMPLATE + "\"}");
	}

	private static String titles(BrowserSession session, String folder) throws Exception {
		// The list method returns a JSON array of the folder's elements. Titles are joined each
		// followed by ';', so the expected string also fixes the order the list returns.
		Answer list = session.get(folder + "?method=list", "application/json");
		assertEquals(list.body, 200, list.status);
		StringBuilder titles = new StringBuilder();
		for (Object element : JSONArray.parse(new StringReader(list.body))) {
			titles.append(((JSONObject) element).get("title")).append(';');
		}
		return titles.toString();
	}

	@Test
	public void artifactElementsAreCreatedListedChangedRunAndDeleted() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		// The folder's Location is used as the POST path for its children, which places them
		// inside it.
		String folder = create(alice, "relmle/le", "http://relm.ibm.com/ae/Folder", "SPEC", "Specifications").header("Location");
		Answer requirement = create(alice, folder, ELEMENT, "SPEC-REQ", "Requirement");
		Answer test = create(alice, folder, ELEMENT, "SPEC-TEST", "Test case");
		assertEquals(requirement.body, 201, requirement.status);
		assertEquals(test.body, 201, test.status);
		assertEquals("Requirement;Test case;", titles(alice, folder));

		String element = requirement.header("Location");
		assertEquals(TEMPLATE, JSONObject.parse(new StringReader(alice.get(element, "application/json").body)).get("sparqlTemplate"));
		// Executing with an empty text body runs the stored template. The folder title appearing
		// among the values shows the query ran over the stored data.
		Answer results = alice.send("POST", element + "?method=execute", "text/plain", "");
		assertTrue(results.body, results.body.contains("\"value\":\"Specifications\""));

		// The PUT body omits sparqlTemplate; only the new title is checked afterwards.
		Answer changed = alice.send("PUT", element, "application/json", "{\"type\":\"" + ELEMENT + "\",\"id\":\"SPEC-REQ\",\"title\":\"Stakeholder requirement\"}");
		assertEquals(changed.body, 200, changed.status);
		assertEquals(200, alice.send("DELETE", test.header("Location"), "text/plain", "").status);
		// After the change and the delete, only the renamed element remains in the folder.
		assertEquals("Stakeholder requirement;", titles(alice, folder));
	}

	@Test
	public void anIdentifierInUseIsRefusedUnlessAnotherIsAsked() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		assertEquals(201, create(alice, "relmle/le", ELEMENT, "UNIQUE", "First").status);

		Answer again = create(alice, "relmle/le", ELEMENT, "UNIQUE", "Second");
		// With autoId=true a taken id is not refused. The server appends _1, here giving UNIQUE_1,
		// and reports the id it chose in the ArtifactElementID header.
		Answer renumbered = create(alice, "relmle/le?autoId=true", ELEMENT, "UNIQUE", "Second");

		assertNotEquals(201, again.status);
		assertTrue(again.body, again.body.contains("An artifact element with the same identifier already exists."));
		assertEquals(renumbered.body, 201, renumbered.status);
		assertEquals("UNIQUE_1", renumbered.header("ArtifactElementID"));
	}

	@Test
	public void outOfTheBoxElementsAreDeployedIntoTheProjectAreaUnderFreeIdentifiers() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		assertEquals(201, alice.form("POST", "relmle/le", "method", "deploySample").status);
		// Deploying the sample a second time also succeeds, because its copy gets the free id
		// PRODUCTS_1 beside PRODUCTS.
		assertEquals(201, alice.form("POST", "relmle/le", "method", "deploySample").status);

		for (String id : new String[] { "PRODUCTS", "PRODUCTS_1" }) {
			Answer element = alice.get("relmle/le?method=retrieve&id=" + id, "application/json");
			assertEquals(element.body, 200, element.status);
			assertEquals("Products", JSONObject.parse(new StringReader(element.body)).get("title"));
			// Both copies carry the session's project area, BrowserSession.PROJECT, as contextId.
			assertEquals(BrowserSession.PROJECT, JSONObject.parse(new StringReader(element.body)).get("contextId"));
		}
	}

	@Test
	public void aListOutsideAnyProjectAreaIsEmpty() throws Exception {
		// A plain request with basic credentials names no project area, so the list is the empty
		// array.
		Answer list = RunningHost.get("relmle/le?method=list", "alice", "alice");

		assertEquals(list.body, 200, list.status);
		assertEquals("[]", list.body.trim());
	}

	@Test
	public void readerMayNotCreateArtifactElements() throws Exception {
		Answer answer = create(new BrowserSession("bob"), "relmle/le", ELEMENT, "BOB", "Bob's element");

		assertNotEquals(201, answer.status);
		// The message sits inside a JSON body, so its quotes arrive escaped as backslash-quote,
		// written \\\" in Java source.
		assertTrue(answer.body, answer.body.contains("You are not allowed to perform the action \\\"modify\\\"."));
	}
}
