/*
 * Tests the query service: saved queries and their folders, running SPARQL and full-text search,
 * matrix generation, proxied resource properties, and refusals for a reader. createFolder makes a
 * folder under the shared query root and returns its UUID, saveQuery stores a query there and
 * returns its Location, and queryTitles lists the titles in a folder. Both create helpers assert
 * 201, so a failed setup stops the test at its cause. Results are parsed with the JSON helpers of
 * ConfigServiceTest.
 */
package com.ibm.relm.explorer.service;

import static com.ibm.relm.explorer.service.ConfigServiceTest.sharedRootFolder;
import static com.ibm.relm.explorer.service.ConfigServiceTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.json.JSONObject;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class QueryServiceTest {

	/**
	 * Selects every dcterms:title, sorted, so any titled resource, including the folders and
	 * queries made by these tests, appears in its results.
	 */
	private static final String TITLES = "PREFIX dcterms: <http://purl.org/dc/terms/> SELECT ?t WHERE { ?s dcterms:title ?t } ORDER BY ?t";

	private static String createFolder(BrowserSession session, String name) throws Exception {
		Answer folder = session.form("POST", "relmui/query", "method", "saveFolderDescriptor", "name", name, "scope", "shared",
				"parentUUID", sharedRootFolder(session, "query"), "projectAreaUUID", BrowserSession.PROJECT);
		assertEquals(folder.body, 201, folder.status);
		return (String) JSONObject.parse(new StringReader(folder.body)).get("folderUUID");
	}

	private static String saveQuery(BrowserSession session, String folder, String name, String sparql) throws Exception {
		Answer query = session.form("POST", "relmui/query", "queryName", name, "sparql", sparql, "parentUUID", folder, "scope", "shared");
		assertEquals(query.body, 201, query.status);
		return query.header("Location");
	}

	private static List<String> queryTitles(BrowserSession session, String folder) throws Exception {
		return values(session.get("relmui/query?method=queryDescriptors&scope=shared&parentUUID=" + folder, "application/json"), "title");
	}

	@Test
	public void savedQueriesAndFoldersAreCreatedChangedAndDeleted() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		String folder = createFolder(alice, "Release reports");
		String open = saveQuery(alice, folder, "Open items", TITLES);
		String closed = saveQuery(alice, folder, "Closed items", TITLES);

		// A PUT to the query's own address with the full form changes its name and answers 200.
		Answer renamed = alice.form("PUT", open, "queryName", "Open work items", "sparql", TITLES, "parentUUID", folder, "scope", "shared");
		assertEquals(renamed.body, 200, renamed.status);
		// The method form deletes a query by its URI, not by a UUID.
		assertEquals(200, alice.form("POST", "relmui/query", "method", "deleteQueryDescriptor", "queryURI", closed).status);
		List<String> titles = queryTitles(alice, folder);
		assertTrue(titles.toString(), titles.contains("Open work items") && !titles.contains("Open items") && !titles.contains("Closed items"));

		assertEquals(200, alice.form("POST", "relmui/query", "method", "deleteFolderDescriptor", "folderUUID", folder).status);
		String root = sharedRootFolder(alice, "query");
		// The deleted folder's UUID must no longer be listed under the shared query root.
		assertFalse(values(alice.get("relmui/query?method=folderDescriptors&projectAreaUUID=" + BrowserSession.PROJECT + "&parentUUID=" + root, null),
				"folderUUID").contains(folder));
	}

	@Test
	public void readerMayNotDeleteASharedQuery() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		String folder = createFolder(alice, "Kept reports");
		String query = saveQuery(alice, folder, "Kept query", TITLES);

		Answer answer = new BrowserSession("bob").form("POST", "relmui/query", "method", "deleteQueryDescriptor", "queryURI", query);

		assertNotEquals(answer.body, 200, answer.status);
		assertTrue(answer.body, answer.body.contains("You do not have permission"));
		assertTrue(queryTitles(alice, folder).contains("Kept query"));
	}

	@Test
	public void queriesRunOverWhatIsStoredAsJsonCsvAndFullText() throws Exception {
		// The session asks for JSON, so the POSTs below get SPARQL JSON results that values can
		// parse.
		BrowserSession alice = new BrowserSession("alice").accepting("application/json");
		String query = saveQuery(alice, createFolder(alice, "Quarterly metrics"), "Every title", TITLES);

		// Running TITLES directly returns rows whose t values include the folder and query names
		// just created.
		List<String> titles = values(alice.form("POST", "relmui/query", "sparql", TITLES), "t");
		assertTrue(titles.toString(), titles.contains("Quarterly metrics") && titles.contains("Every title"));
		// GET on a saved query's address with text/csv runs it; the CSV quotes both the header and
		// the values.
		Answer csv = alice.get(query, "text/csv");
		assertEquals(csv.body, 200, csv.status);
		assertTrue(csv.body, csv.body.contains("\"t\"") && csv.body.contains("\"Quarterly metrics\""));
		String view = alice.form("POST", "relmui/config", "createType", "blank", "diagramName", "Quarterly roadmap",
				"parentUUID", sharedRootFolder(alice, "config")).header("Location");
		// fts runs a full-text search, and artifact holds each hit's address. The view's title
		// contains the word, but the saved query's name does not, so only the view may be hit.
		List<String> hits = values(alice.form("POST", "relmui/query", "fts", "Quarterly", "format", "false"), "artifact");
		assertTrue(hits.toString(), hits.contains(view) && !hits.contains(query));
		// A HEAD on the service itself answers 200.
		assertEquals(200, RunningHost.send(new org.apache.http.client.methods.HttpHead(RunningHost.url("relmui/query")), "alice", "alice").status);
	}

	@Test
	public void malformedQueryIsReportedAsAnError() throws Exception {
		Answer answer = new BrowserSession("alice").form("POST", "relmui/query", "sparql", "SELEC ?t WHERE {");

		assertNotEquals(200, answer.status);
		assertTrue(answer.body, answer.body.contains("The query could not be run."));
	}

	@Test
	public void matrixMarksTheRelatedRowsAndColumns() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		String folder = createFolder(alice, "Matrix rows");
		String row = RunningHost.url("relmui/query/" + folder);
		String otherRow = saveQuery(alice, folder, "Matrix query", TITLES);
		// Builds the user's address by swapping the application path for the users path on the
		// same host.
		String alicesUri = RunningHost.host().getApplicationUrl().replace("/relm", "/jts/users/alice");

		// rowValues and columnValues repeat once per value. relation is a JSON array holding a
		// relation path and the label shown for it.
		Answer matrix = alice.form("POST", "relmui/query", "method", "generateMatrix", "rowValues", row, "rowValues", otherRow,
				"columnValues", alicesUri, "relation", "[{\"relation\":\"dcterms:creator\",\"display\":\"created by\"}]");

		assertEquals(matrix.body, 200, matrix.status);
		// A related pair appears as row URI, row title and display label. The session user created
		// both the folder and the query, so both rows match dcterms:creator.
		assertTrue(matrix.body, matrix.body.contains("\"" + row + "\",\"Matrix rows\",\"created by\""));
		assertTrue(matrix.body, matrix.body.contains("\"" + otherRow + "\",\"Matrix query\",\"created by\""));
	}

	@Test
	public void matrixWithARelationThatIsNoPathIsRefused() throws Exception {
		// "((" is not a valid property path, so the relation must be refused with the matrix
		// error.
		Answer matrix = new BrowserSession("alice").form("POST", "relmui/query", "method", "generateMatrix", "rowValues", "http://example.org/a",
				"columnValues", "http://example.org/b", "relation", "[{\"relation\":\"((\"}]");

		assertNotEquals(200, matrix.status);
		assertTrue(matrix.body, matrix.body.contains("The relation of the matrix is not valid."));
	}

	@Test
	public void resourcePropertiesAreReadThroughTheServersProxy() throws Exception {
		String users = RunningHost.host().getJtsUrl() + "/users/";

		// resourceUris repeats: one user exists and the other does not.
		Answer answer = new BrowserSession("alice").form("POST", "relmui/query", "method", "resourceProperties",
				"resourceUris", users + "bob", "resourceUris", users + "nobody");

		assertEquals(answer.body, 200, answer.status);
		List<?> resources = (List<?>) JSONObject.parseAny(new StringReader(answer.body));
		// The first resource maps property URIs to values, read through the server's proxy.
		assertEquals("Bob Brown", ((Map<?, ?>) resources.get(0)).get("http://xmlns.com/foaf/0.1/name"));
		// The unreadable resource still gets an entry in the answer, holding a single key.
		assertEquals(1, ((Map<?, ?>) resources.get(1)).size());
	}

	@Test
	public void readerMayNotDeleteASharedQueryByItsAddress() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		String folder = createFolder(alice, "Kept by address");
		String query = saveQuery(alice, folder, "Kept by address query", TITLES);

		// A DELETE sent straight to the query's address must be refused for a reader, just like
		// the method form.
		Answer answer = new BrowserSession("bob").send("DELETE", query, "text/plain", "");

		assertNotEquals(answer.body, 200, answer.status);
		assertTrue(answer.body, answer.body.contains("You do not have permission"));
		assertTrue(queryTitles(alice, folder).contains("Kept by address query"));
	}
}
