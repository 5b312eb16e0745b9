/*
 * Exercises the query store through the relmui/query service with two user sessions. It covers
 * personal ownership, moves, deep folder copies, filtered listings and ETag-guarded updates. Each
 * test builds its own folders and queries with the ExplorerRequests helpers. It then reads them
 * back with queryInfo, descriptor listings or direct GETs of the query URI. Refusals are
 * recognised only by message text in the body, so these texts must match the server's wording
 * exactly.
 */
package com.ibm.relm.explorer.service.query;

import static com.ibm.relm.explorer.service.query.ExplorerRequests.createFolder;
import static com.ibm.relm.explorer.service.query.ExplorerRequests.form;
import static com.ibm.relm.explorer.service.query.ExplorerRequests.rootFolder;
import static com.ibm.relm.explorer.service.query.ExplorerRequests.saveQuery;
import static com.ibm.relm.explorer.service.query.ExplorerRequests.sendWithETag;
import static com.ibm.relm.explorer.service.query.ExplorerRequests.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.json.JSONObject;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class JFSQueryStoreTest {

	/**
	 * NO_PERMISSION marks a refused change and NO_ACCESS marks a refused read.
	 */
	private static final String NO_PERMISSION = "You do not have permission to perform this operation.";
	private static final String SPARQL = "SELECT * WHERE { ?s ?p ?o }";
	private static final String NO_ACCESS = "You do not have permission to access this query.";

	private static JSONObject queryInfo(BrowserSession session, String query) throws Exception {
		// The descriptor JSON carries name, shared and parentUUID, which is how moves and updates
		// are read back.
		return JSONObject.parse(new StringReader(session.get("relmui/query?method=queryInfo&queryURI=" + query, null).body));
	}

	private static List<String> sorted(List<String> values) {
		// Sorts in place and returns the same list, so listings can be compared regardless of the
		// order in which they are returned.
		Collections.sort(values);
		return values;
	}

	@Test
	public void personalQueriesAreKeptToTheirOwner() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		BrowserSession bob = new BrowserSession("bob");
		String query = saveQuery(alice, rootFolder(alice, "query", "personal"), "Alice's own", "");

		Answer intoAlices = bob.form("POST", "relmui/query", "queryName", "Bob's", "sparql", SPARQL,
				"parentUUID", rootFolder(alice, "query", "personal"));
		// The second user's save into the owner's personal root must both fail and carry
		// NO_PERMISSION. The same save into that user's own personal root gives 201.
		assertTrue(intoAlices.body, intoAlices.status != 201 && intoAlices.body.contains(NO_PERMISSION));
		assertEquals(201, bob.form("POST", "relmui/query", "queryName", "Bob's", "sparql", SPARQL,
				"parentUUID", rootFolder(bob, "query", "personal")).status);
		Answer read = bob.get(query, "application/json");
		// The owner's personal query is refused to the other user but still readable by the owner.
		assertTrue(read.body, read.status != 200 && read.body.contains(NO_ACCESS));
		assertEquals(200, alice.get(query, "application/json").status);
	}

	@Test
	public void movingAQueryIntoAPersonalFolderMakesItPersonal() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		BrowserSession bob = new BrowserSession("bob");
		String query = saveQuery(alice, rootFolder(alice, "query", "shared"), "Moved to my queries", "");
		String personal = rootFolder(alice, "query", "personal");

		Answer bobsMove = bob.form("POST", "relmui/query", "method", "moveQueryDescriptors", "parentUUID", personal, "queryURIs", query);
		// A move into someone else's personal folder is refused, and the query stays shared and
		// readable.
		assertTrue(bobsMove.body, bobsMove.body.contains(NO_PERMISSION));
		assertEquals(200, bob.get(query, "application/json").status);

		assertEquals(200, alice.form("POST", "relmui/query", "method", "moveQueryDescriptors", "parentUUID", personal, "queryURIs", query).status);
		JSONObject moved = queryInfo(alice, query);
		// After the owner's move the descriptor reports shared as false and the personal parent,
		// and the other user loses read access.
		assertEquals(false, moved.get("shared"));
		assertEquals(personal, moved.get("parentUUID"));
		assertTrue(bob.get(query, "application/json").body.contains(NO_ACCESS));
	}

	@Test
	public void copyingAFolderCopiesItsSubfoldersAndTheirQueries() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		String shared = rootFolder(alice, "query", "shared");
		String original = createFolder(alice, "query", "Copied reports", shared);
		String inner = createFolder(alice, "query", "Copied inner", original);
		saveQuery(alice, inner, "Copied query", "");
		String target = createFolder(alice, "query", "Copy target", shared);

		Answer copied = alice.form("POST", "relmui/query", "method", "copyFolderDescriptors", "parentUUID", target, "folderUUIDs", original);
		// Any status below 300 counts as success.
		assertTrue(copied.body, copied.status < 300);

		Answer copies = alice.get("relmui/query?method=folderDescriptors&projectAreaUUID=" + BrowserSession.PROJECT + "&parentUUID=" + target, null);
		assertEquals(Arrays.asList("Copied reports"), values(copies, "name"));
		// The target holds exactly one folder, the copy, which carries the original's name, and
		// its UUID leads one level further down.
		String copy = values(copies, "folderUUID").get(0);
		Answer innerCopies = alice.get("relmui/query?method=folderDescriptors&projectAreaUUID=" + BrowserSession.PROJECT + "&parentUUID=" + copy, null);
		assertEquals(Arrays.asList("Copied inner"), values(innerCopies, "name"));
		String innerCopy = values(innerCopies, "folderUUID").get(0);
		// The inner copy is a new folder, and both it and the original still list the query, so
		// the copy did not move anything.
		assertTrue(!innerCopy.equals(inner));
		assertEquals(Arrays.asList("Copied query"), values(alice.get("relmui/query?method=queryDescriptors&parentUUID=" + innerCopy, "application/json"), "title"));
		assertEquals(Arrays.asList("Copied query"), values(alice.get("relmui/query?method=queryDescriptors&parentUUID=" + inner, "application/json"), "title"));
	}

	@Test
	public void listsAreFilteredByNameOrDescriptionIgnoringCase() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		String folder = createFolder(alice, "query", "Filtered reports", rootFolder(alice, "query", "shared"));
		saveQuery(alice, folder, "Open defects", "Still open");
		saveQuery(alice, folder, "Closed", "done DEFECTS");
		saveQuery(alice, folder, "Say \"hi\"", "");
		createFolder(alice, "query", "Defect folders", folder);
		createFolder(alice, "query", "Others", folder);
		String queries = "relmui/query?method=queryDescriptors&parentUUID=" + folder + "&filter=";

		// Matching uses the name or description and ignores case. Defect finds one query by name
		// and one by DEFECTS in its description, and %22 is a URL-encoded quote.
		assertEquals(Arrays.asList("Closed", "Open defects"), sorted(values(alice.get(queries + "Defect", "application/json"), "title")));
		assertEquals(Arrays.asList("Open defects"), values(alice.get(queries + "STILL", "application/json"), "title"));
		assertEquals(Arrays.asList("Say \"hi\""), values(alice.get(queries + "%22hi%22", "application/json"), "title"));
		// Folder listings take the same filter, and only the subfolder named with Defect matches.
		assertEquals(Arrays.asList("Defect folders"), values(alice.get("relmui/query?method=folderDescriptors&projectAreaUUID="
				+ BrowserSession.PROJECT + "&parentUUID=" + folder + "&filter=defect", null), "name"));
	}

	@Test
	public void anUpdateWithAStaleETagIsRefused() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		String folder = rootFolder(alice, "query", "shared");
		String query = saveQuery(alice, folder, "Versioned query", "");
		String etag = alice.get(query, "application/json").header("ETag");

		// Both updates reuse the ETag from the single read. The first succeeds, so the second
		// carries an outdated value.
		Answer fresh = sendWithETag("alice", "PUT", query, etag, form("queryName", "Versioned query 2", "parentUUID", folder, "sparql", SPARQL));
		assertEquals(fresh.body, 200, fresh.status);
		Answer stale = sendWithETag("alice", "PUT", query, etag, form("queryName", "Versioned query 3", "parentUUID", folder, "sparql", SPARQL));

		// The stale update is refused with a body mentioning 412, and the name keeps the first
		// update's value.
		assertTrue(stale.body, stale.status != 200 && stale.body.contains("412"));
		assertEquals("Versioned query 2", queryInfo(alice, query).get("name"));
	}
}
