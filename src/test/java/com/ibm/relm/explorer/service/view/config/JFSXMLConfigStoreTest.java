/*
 * Tests the view configuration store through the relmui/config service. It covers unique view
 * identifiers, moves into personal folders and ETag-guarded changes. createView makes a blank view
 * and returns its Location, view reads a view back as JSON, and put sends an edited JSON view back
 * whole. The ETag test uses ExplorerRequests.sendWithETag instead of the session so that it can
 * replay an old ETag.
 */
package com.ibm.relm.explorer.service.view.config;

import static com.ibm.relm.explorer.service.query.ExplorerRequests.rootFolder;
import static com.ibm.relm.explorer.service.query.ExplorerRequests.sendWithETag;
import static com.ibm.relm.explorer.service.query.ExplorerRequests.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.json.JSONObject;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class JFSXMLConfigStoreTest {

	private static String createView(BrowserSession session, String name, String folder) throws Exception {
		// The service must answer 201, with the new view's URI in the Location header.
		Answer view = session.form("POST", "relmui/config", "createType", "blank", "diagramName", name, "parentUUID", folder);
		assertEquals(view.body, 201, view.status);
		return view.header("Location");
	}

	private static JSONObject view(BrowserSession session, String view) throws Exception {
		return JSONObject.parse(new StringReader(session.get(view, "application/json").body));
	}

	private static Answer put(BrowserSession session, String view, JSONObject json) throws Exception {
		return session.send("PUT", view, "application/json", json.toString());
	}

	@Test
	public void viewIdentifiersStayUniqueWhenViewsAreAddedCopiedOrChanged() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		String folder = rootFolder(alice, "config", "shared");
		String first = createView(alice, "Capacity plan", folder);
		String second = createView(alice, "Capacity plan", folder);
		// The plain name is already taken as an id, so the second view gets the name with 1
		// appended.
		assertEquals("Capacity plan1", view(alice, second).get("diagramId"));

		// Copying the second view must produce a third id rather than repeating Capacity plan1.
		Answer copied = alice.form("POST", "relmui/config", "method", "copyConfigDescriptors", "parentUUID", folder, "configURIs", second);
		assertEquals(copied.body, 201, copied.status);
		List<String> ids = new ArrayList<String>();
		// Only views named Capacity plan are kept, so other views in the same shared root do not
		// affect the check.
		for (String uri : values(alice.get("relmui/config?method=configDescriptors&scope=shared&parentUUID=" + folder, "application/json"), "uri")) {
			if ("Capacity plan".equals(view(alice, uri).get("diagramName"))) {
				ids.add((String) view(alice, uri).get("diagramId"));
			}
		}
		// Sorted so the check does not depend on listing order.
		Collections.sort(ids);
		assertEquals(Arrays.asList("Capacity plan", "Capacity plan1", "Capacity plan2"), ids);

		JSONObject json = view(alice, first);
		json.put("diagramId", "Capacity plan2");
		Answer duplicate = put(alice, first, json);
		// Taking an id that another view already holds is refused with this message, and the
		// stored id stays unchanged.
		assertTrue(duplicate.body, duplicate.status != 200 && duplicate.body.contains("A view with this identifier already exists."));
		assertEquals("Capacity plan", view(alice, first).get("diagramId"));
	}

	@Test
	public void movingAViewIntoAPersonalFolderMakesItTheOwnersPersonalView() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		String view = createView(alice, "Moved view", rootFolder(alice, "config", "shared"));
		String personal = rootFolder(alice, "config", "personal");

		Answer moved = alice.form("POST", "relmui/config", "method", "moveConfigDescriptors", "parentUUID", personal, "configURIs", view);

		assertEquals(moved.body, 200, moved.status);
		JSONObject json = view(alice, view);
		// After the move the view reports shared as false and the personal parent. The
		// personal-scope listing of that folder includes it.
		assertEquals(false, json.get("shared"));
		assertEquals(personal, json.get("parentUUID"));
		assertTrue(values(alice.get("relmui/config?method=configDescriptors&scope=personal&parentUUID=" + personal, "application/json"), "uri").contains(view));
	}

	@Test
	public void aChangeWithAStaleETagIsRefused() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		String view = createView(alice, "Versioned view", rootFolder(alice, "config", "shared"));
		// Both PUTs use the ETag from this one read. The first succeeds, and the second is stale,
		// so it is refused with a precondition-failed error and the first description stays.
		Answer read = alice.get(view, "application/json");
		JSONObject json = JSONObject.parse(new StringReader(read.body));

		json.put("description", "First change");
		Answer fresh = sendWithETag("alice", "PUT", view, read.header("ETag"), new StringEntity(json.toString(), ContentType.APPLICATION_JSON));
		assertEquals(fresh.body, 200, fresh.status);
		json.put("description", "Second change");
		Answer stale = sendWithETag("alice", "PUT", view, read.header("ETag"), new StringEntity(json.toString(), ContentType.APPLICATION_JSON));

		assertTrue(stale.body, stale.status != 200 && stale.body.contains("HttpPreconditionFailedException"));
		assertEquals("First change", view(alice, view).get("description"));
	}
}
