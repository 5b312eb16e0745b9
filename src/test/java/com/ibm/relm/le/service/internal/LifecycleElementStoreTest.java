/*
 * Drives the lifecycle element service over HTTP through browser sessions and checks its rules:
 * identifiers, folder moves and copies, updates and cascading deletes, running queries, validation
 * and the order of returned lists. The helpers build requests and read JSON answers. create posts
 * a JSON body, and created also demands 201 and returns the new element's Location, which later
 * calls use as a parent path or as the element's own URL. children and titles turn list answers
 * and SPARQL JSON answers into plain strings, so each test compares whole lists at once.
 */
package com.ibm.relm.le.service.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class LifecycleElementStoreTest {

	private static final String ELEMENT = "http://relm.ibm.com/ae/ArtifactElement";
	private static final String FOLDER = "http://relm.ibm.com/ae/Folder";
	private static final String TITLES = "PREFIX dcterms: <http://purl.org/dc/terms/> SELECT ?resource ?t WHERE { ?resource dcterms:title ?t } ORDER BY ?t";

	private static Answer create(BrowserSession session, String path, String type, String id, String more) throws Exception {
		// The body is built by concatenation with the title set equal to the identifier. more is
		// pasted just before the closing brace, so it must be empty or start with a comma and hold
		// complete JSON members, as the sparqlTemplate and properties arguments do.
		return session.send("POST", path, "application/json", "{\"type\":\"" + type + "\",\"id\":\"" + id + "\",\"title\":\"" + id + "\"" + more + "}");
	}

	private static String created(BrowserSession session, String path, String type, String id) throws Exception {
		Answer answer = create(session, path, type, id, "");
		// The server's body is the failure message, so a refused creation shows its reason. The
		// Location returned is what nested creations post to; for example, GOAL is created by
		// posting to the PLANS location.
		assertEquals(answer.body, 201, answer.status);
		return answer.header("Location");
	}

	/** The identifiers and numbers of children of the folder's elements, in title order. */
	private static List<String> children(BrowserSession session, String folder) throws Exception {
		List<String> children = new ArrayList<String>();
		for (Object element : JSONArray.parse(new StringReader(session.get(folder + "?method=list", "application/json").body))) {
			// Each entry becomes id/numChildren, so a folder holding one element reads as PHASES/1
			// and a plain element reads as GOAL/0.
			children.add(((JSONObject) element).get("id") + "/" + ((JSONObject) element).get("numChildren"));
		}
		return children;
	}

	private static List<String> titles(Answer results) throws Exception {
		List<String> titles = new ArrayList<String>();
		JSONObject json = JSONObject.parse(new StringReader(results.body));
		// Reads the standard SPARQL JSON results shape, results.bindings[i].t.value. Every binding
		// must carry t, which the TITLES query selects.
		for (Object binding : (JSONArray) ((JSONObject) json.get("results")).get("bindings")) {
			titles.add((String) ((JSONObject) ((JSONObject) binding).get("t")).get("value"));
		}
		return titles;
	}

	@Test
	public void identifiersAreUniqueWithinAProjectAreaAndRenumberedFromTheirSuffix() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		created(alice, "relmle/le", ELEMENT, "STEP_1");

		// STEP_1 already exists in this project, so with autoId the service renumbers from the
		// suffix, 1 becoming 2, and reports the chosen identifier in the ArtifactElementID header.
		Answer renumbered = create(alice, "relmle/le?autoId=true", ELEMENT, "STEP_1", "");
		// The same identifier in another project area is accepted as it is, with no renumbering
		// header, so uniqueness is checked per project area.
		Answer otherProject = create(new BrowserSession("alice").inProject("second"), "relmle/le", ELEMENT, "STEP_1", "");

		assertEquals("STEP_2", renumbered.header("ArtifactElementID"));
		assertEquals(otherProject.body, 201, otherProject.status);
		assertNull(otherProject.header("ArtifactElementID"));
	}

	@Test
	public void movedElementsLeaveTheirFolderAndCopiedFoldersCopyTheirTreeUnderNewIdentifiers() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		String plans = created(alice, "relmle/le", FOLDER, "PLANS");
		String archive = created(alice, "relmle/le", FOLDER, "ARCHIVE");
		String goal = created(alice, plans, ELEMENT, "GOAL");
		String phases = created(alice, plans, FOLDER, "PHASES");
		created(alice, phases, ELEMENT, "PHASE");

		// Moving GOAL into ARCHIVE takes it out of PLANS, which then lists only PHASES with its
		// one child.
		assertEquals(200, alice.form("POST", "relmle/le", "method", "move", "destination", archive, "target", goal).status);
		assertEquals(Arrays.asList("PHASES/1"), children(alice, plans));
		assertEquals(Arrays.asList("GOAL/0"), children(alice, archive));

		// Copying PLANS into ARCHIVE gives the copy and each folder in its tree a new identifier
		// with a _1 suffix. Child counts stay the same and the original PLANS is unchanged.
		// ARCHIVE then lists GOAL before PLANS_1 in title order.
		assertEquals(200, alice.form("POST", "relmle/le", "method", "copy", "destination", archive, "target", plans).status);
		assertEquals(Arrays.asList("GOAL/0", "PLANS_1/1"), children(alice, archive));
		// The copy's URL is found through its new identifier, from the Content-Location header of
		// a retrieve.
		String copy = alice.get("relmle/le?method=retrieve&id=PLANS_1", "application/json").header("Content-Location");
		assertEquals(Arrays.asList("PHASES_1/1"), children(alice, copy));
		assertEquals(Arrays.asList("PHASES/1"), children(alice, plans));
	}

	@Test
	public void aChangedFolderKeepsItsChildrenAndADeletedOneTakesThemAlong() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		String folder = created(alice, "relmle/le", FOLDER, "RISKS");
		String inner = created(alice, folder, FOLDER, "RISKS-INNER");
		created(alice, inner, ELEMENT, "RISK");

		// The PUT sends a folder body with a new title and no children, yet afterwards the folder
		// still lists RISKS-INNER with its one child.
		assertEquals(200, alice.send("PUT", folder, "application/json", "{\"type\":\"" + FOLDER + "\",\"id\":\"RISKS\",\"title\":\"Risks\"}").status);
		assertEquals(Arrays.asList("RISKS-INNER/1"), children(alice, folder));

		// One DELETE of the outer folder also removes the inner folder and its element, so each
		// retrieve by identifier answers with the not-found message.
		assertEquals(200, alice.send("DELETE", folder, "text/plain", "").status);
		for (String id : Arrays.asList("RISKS", "RISKS-INNER", "RISK")) {
			Answer gone = alice.get("relmle/le?method=retrieve&id=" + id, "application/json");
			assertTrue(gone.body, gone.body.contains("No artifact element with the identifier " + id + " was found."));
		}
	}

	@Test
	public void runningAnElementKeepsToTheGivenResourcesAndPagesTheRest() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		// The element's template selects every titled resource ordered by title, and the
		// unrestricted run on the next line gives the full list to compare against.
		String element = create(alice, "relmle/le", ELEMENT, "TITLES", ",\"sparqlTemplate\":\"" + TITLES + "\"").header("Location");
		List<String> all = titles(alice.send("POST", element + "?method=execute", "text/plain", ""));

		// resources is a JSON array of the element's own URL and the literal say "x". With debug
		// on, the answer shows the query, where the literal appears in parentheses with its quotes
		// backslash-escaped, and only the element's own title matches.
		Answer restricted = alice.form("POST", element + "?method=execute", "debug", "true", "resources", "[\"" + element + "\",\"say \\\"x\\\"\"]");
		assertEquals(Arrays.asList("TITLES"), titles(restricted));
		assertTrue(restricted.body, restricted.body.contains("(\\\"say \\\\\\\"x\\\\\\\"\\\")"));
		// index counts pages from zero, so size 2 and index 1 give the third and fourth titles of
		// the full run, while totalSize still counts all of them. subList(2, 4) needs at least
		// four titles.
		Answer page = alice.send("POST", element + "?method=execute&size=2&index=1", "text/plain", "");
		assertEquals(all.subList(2, 4), titles(page));
		assertEquals((long) all.size(), ((Number) JSONObject.parse(new StringReader(page.body)).get("totalSize")).longValue());
	}

	@Test
	public void onlyTypedElementsAreStoredAndOnlyThoseWithATemplateRun() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		// A body with no type is refused and not stored.
		Answer untyped = alice.send("POST", "relmle/le", "application/json", "{\"id\":\"UNTYPED\",\"title\":\"Untyped\"}");
		assertTrue(untyped.body, untyped.status != 201 && untyped.body.contains("No RDF type is specified."));

		String folder = created(alice, "relmle/le", FOLDER, "NOT-RUNNABLE");
		// A folder has no sparqlTemplate, so running it fails instead of returning results.
		Answer run = alice.send("POST", folder + "?method=execute", "text/plain", "");
		assertTrue(run.body, run.status != 200 && run.body.contains("The artifact element has no query template."));
	}

	@Test
	public void propertiesAreListedByNameAndParametersByLabel() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		// Properties are sent as zeta then alpha, and parameters as Version then Release, so the
		// sorted answer reverses both. The linkTo object sent for alpha comes back as an array
		// whose first entry holds its id.
		String element = create(alice, "relmle/le", ELEMENT, "SORTED", ",\"properties\":[{\"name\":\"zeta\",\"value\":\"1\"},"
				+ "{\"name\":\"alpha\",\"value\":\"2\",\"linkTo\":{\"id\":\"L1\",\"label\":\"Link\"}}],"
				+ "\"parameters\":[{\"label\":\"Version\",\"name\":\"v\"},{\"label\":\"Release\",\"name\":\"r\"}]").header("Location");

		JSONObject json = JSONObject.parse(new StringReader(alice.get(element, "application/json").body));

		JSONArray properties = (JSONArray) json.get("properties");
		assertEquals("alpha", ((JSONObject) properties.get(0)).get("name"));
		assertEquals("zeta", ((JSONObject) properties.get(1)).get("name"));
		assertEquals("L1", ((JSONObject) ((JSONArray) ((JSONObject) properties.get(0)).get("linkTo")).get(0)).get("id"));
		JSONArray parameters = (JSONArray) json.get("parameters");
		assertEquals("Release", ((JSONObject) parameters.get(0)).get("label"));
		assertEquals("Version", ((JSONObject) parameters.get(1)).get("label"));
	}
}
