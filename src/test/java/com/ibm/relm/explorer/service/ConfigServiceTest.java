/*
 * Tests views and folders of the config service through browser sessions, and also provides JSON
 * helpers that QueryServiceTest imports. Service answers are SPARQL JSON results: bindings asserts
 * 200 and unwraps results.bindings, value reads one variable from a binding, and values collects
 * that variable from every binding. sharedRootFolder finds the shared root folder a service
 * reports for the project. The tests cover a writer creating, renaming, moving and deleting, and a
 * reader who is refused create and delete.
 */
package com.ibm.relm.explorer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class ConfigServiceTest {

	/** The UUID of the project area's shared root folder of the service ("config" or "query"). */
	static String sharedRootFolder(BrowserSession session, String service) throws Exception {
		// Returns the folderUUID of the first binding whose scope is shared; if there is none, it
		// fails with the response body as the message.
		Answer roots = session.get("relmui/" + service + "?method=rootFolderDescriptors&projectAreaUUID=" + BrowserSession.PROJECT, null);
		for (Object binding : bindings(roots)) {
			JSONObject folder = (JSONObject) binding;
			if ("shared".equals(value(folder, "scope"))) {
				return value(folder, "folderUUID");
			}
		}
		throw new AssertionError(roots.body);
	}

	static JSONArray bindings(Answer answer) throws Exception {
		assertEquals(answer.body, 200, answer.status);
		// The casts assume the shape {results:{bindings:[...]}}; any other shape throws instead of
		// failing an assertion.
		return (JSONArray) ((JSONObject) JSONObject.parse(new StringReader(answer.body)).get("results")).get("bindings");
	}

	static String value(JSONObject binding, String variable) {
		JSONObject value = (JSONObject) binding.get(variable);
		// A variable missing from a binding gives null rather than an exception.
		return value == null ? null : (String) value.get("value");
	}

	static List<String> values(Answer answer, String variable) throws Exception {
		List<String> values = new ArrayList<String>();
		for (Object binding : bindings(answer)) {
			// Adds one entry per binding, null where unbound, so the list is as long as the
			// binding count.
			values.add(value((JSONObject) binding, variable));
		}
		return values;
	}

	private static List<String> viewTitles(BrowserSession session, String folder) throws Exception {
		// Lists the view titles in a shared folder, asking for JSON.
		return values(session.get("relmui/config?method=configDescriptors&scope=shared&parentUUID=" + folder, "application/json"), "title");
	}

	@Test
	public void viewsAreSavedListedReadRenamedAndDeleted() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		String root = sharedRootFolder(alice, "config");
		Answer plans = alice.form("POST", "relmui/config", "method", "saveFolderDescriptor", "name", "Plans", "scope", "shared",
				"parentUUID", root, "projectAreaUUID", BrowserSession.PROJECT);
		// The save answer is a JSON object carrying the new folder's folderUUID.
		String folder = (String) JSONObject.parse(new StringReader(plans.body)).get("folderUUID");
		assertTrue(values(alice.get("relmui/config?method=folderDescriptors&projectAreaUUID=" + BrowserSession.PROJECT + "&parentUUID=" + root, null),
				"name").contains("Plans"));
		// A view is created by posting createType blank with a name and a parent folder; its
		// address comes back in Location.
		Answer roadmap = alice.form("POST", "relmui/config", "createType", "blank", "diagramName", "Roadmap", "parentUUID", folder);
		Answer risks = alice.form("POST", "relmui/config", "createType", "blank", "diagramName", "Risks", "parentUUID", folder);
		assertEquals(roadmap.body, 201, roadmap.status);
		assertEquals(risks.body, 201, risks.status);
		assertTrue(viewTitles(alice, folder).containsAll(java.util.Arrays.asList("Roadmap", "Risks")));

		String view = roadmap.header("Location");
		JSONObject json = JSONObject.parse(new StringReader(alice.get(view, "application/json").body));
		assertEquals("Roadmap", json.get("diagramName"));
		assertEquals(folder, json.get("parentUUID"));
		// The rename sends the whole view JSON back with only diagramName changed.
		json.put("diagramName", "Roadmap 2027");
		Answer renamed = alice.send("PUT", view, "application/json", json.toString());
		assertEquals(renamed.body, 200, renamed.status);
		assertTrue(viewTitles(alice, folder).contains("Roadmap 2027"));
		// The old title must be gone, not kept beside the new one.
		assertFalse(viewTitles(alice, folder).contains("Roadmap"));

		assertEquals(200, alice.send("DELETE", view, "text/plain", "").status);
		assertFalse(viewTitles(alice, folder).contains("Roadmap 2027"));
		// Maps the view's address under relmui/config onto its storage path, which must answer 404
		// after the delete, so the stored resource is removed too.
		assertEquals(404, alice.get(view.replace("/relm/relmui/config/", "/jts/storage/com.ibm.relm.config/"), null).status);
	}

	private static String folder(BrowserSession session, String name, String parent) throws Exception {
		Answer folder = session.form("POST", "relmui/config", "method", "saveFolderDescriptor", "name", name, "scope", "shared",
				"parentUUID", parent, "projectAreaUUID", BrowserSession.PROJECT);
		return (String) JSONObject.parse(new StringReader(folder.body)).get("folderUUID");
	}

	private static List<String> folderNames(BrowserSession session, String parent) throws Exception {
		return values(session.get("relmui/config?method=folderDescriptors&projectAreaUUID=" + BrowserSession.PROJECT + "&parentUUID=" + parent, null), "name");
	}

	@Test
	public void foldersAreRenamedMovedAndDeletedByTheirIdentifier() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		String root = sharedRootFolder(alice, "config");
		String drafts = folder(alice, "Drafts", root);
		String archive = folder(alice, "Archive", root);

		// A reader tries to rename the folder by its folderUUID; saving with an existing
		// folderUUID updates that folder, as the writer's rename below shows.
		Answer refused = new BrowserSession("bob").form("POST", "relmui/config", "method", "saveFolderDescriptor", "folderUUID", drafts,
				"name", "Bob's drafts", "scope", "shared", "parentUUID", root, "projectAreaUUID", BrowserSession.PROJECT);
		assertTrue(refused.body, refused.body.contains("You do not have permission"));
		Answer renamed = alice.form("POST", "relmui/config", "method", "saveFolderDescriptor", "folderUUID", drafts, "name", "Old drafts",
				"scope", "shared", "parentUUID", root, "projectAreaUUID", BrowserSession.PROJECT);
		assertEquals(renamed.body, 200, renamed.status);
		// folderUUIDs names the folders to move, here just one.
		Answer moved = alice.form("POST", "relmui/config", "method", "moveFolderDescriptors", "folderUUIDs", drafts, "parentUUID", archive);
		assertEquals(moved.body, 200, moved.status);
		// After the move, the archive holds exactly the renamed folder.
		assertEquals(java.util.Arrays.asList("Old drafts"), folderNames(alice, archive));
		assertFalse(folderNames(alice, root).contains("Old drafts"));

		assertEquals(200, alice.form("POST", "relmui/config", "method", "deleteFolderDescriptor", "folderUUID", drafts).status);
		// Deleting the moved folder leaves the archive empty.
		assertTrue(folderNames(alice, archive).isEmpty());
	}

	@Test
	public void readerMayNotCreateAView() throws Exception {
		BrowserSession bob = new BrowserSession("bob");
		String folder = sharedRootFolder(bob, "config");

		Answer answer = bob.form("POST", "relmui/config", "createType", "blank", "diagramName", "Bob's view", "parentUUID", folder);

		// Any status other than 201 passes; the body must carry the permission message and the
		// title must not appear.
		assertNotEquals(answer.body, 201, answer.status);
		assertTrue(answer.body, answer.body.contains("You do not have permission"));
		assertFalse(viewTitles(bob, folder).contains("Bob's view"));
	}

	@Test
	public void readerMayNotDeleteAViewByItsAddress() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		String folder = sharedRootFolder(alice, "config");
		String view = alice.form("POST", "relmui/config", "createType", "blank", "diagramName", "Kept roadmap", "parentUUID", folder).header("Location");

		// The DELETE goes straight to the view's address rather than through a method form.
		Answer answer = new BrowserSession("bob").send("DELETE", view, "text/plain", "");

		assertNotEquals(answer.body, 200, answer.status);
		assertTrue(answer.body, answer.body.contains("You do not have permission"));
		assertTrue(viewTitles(alice, folder).contains("Kept roadmap"));
	}
}
