/*
 * Runs queries through the relmui/query service to check paging, #!Label and #!Format
 * post-processing, CSV export naming, and XML results with filled-in parameters. The paging test
 * first fetches every title unpaged and compares pages against slices of that list, so it holds
 * whatever other titles the store already contains.
 */
package com.ibm.relm.explorer.service.query;

import static com.ibm.relm.explorer.service.query.ExplorerRequests.createFolder;
import static com.ibm.relm.explorer.service.query.ExplorerRequests.rootFolder;
import static com.ibm.relm.explorer.service.query.ExplorerRequests.saveQuery;
import static com.ibm.relm.explorer.service.query.ExplorerRequests.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.json.JSONObject;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class QueryUtilTest {

	private static final String TITLES = "SELECT ?t WHERE { ?s <http://purl.org/dc/terms/title> ?t } ORDER BY ?t";

	@Test
	public void resultsArePagedOverTheWholeResultAndFormattedByTheCommentLines() throws Exception {
		BrowserSession alice = new BrowserSession("alice").accepting("application/json");
		String folder = createFolder(alice, "query", "Paged results", rootFolder(alice, "query", "shared"));
		for (String name : Arrays.asList("Page one", "Page two", "Page three")) {
			saveQuery(alice, folder, name, "");
		}
		// This full, ordered result is the baseline for the paging and format checks below.
		List<String> all = values(alice.form("POST", "relmui/query", "sparql", TITLES), "t");

		Answer page = alice.form("POST", "relmui/query", "sparql", TITLES, "size", "2", "index", "1");
		// index counts pages rather than rows: size 2 with index 1 gives rows 2 and 3 of the full
		// list. totalSize still counts the whole result.
		assertEquals(all.subList(2, 4), values(page, "t"));
		assertEquals((long) all.size(), ((Number) JSONObject.parse(new StringReader(page.body)).get("totalSize")).longValue());

		Answer formatted = alice.form("POST", "relmui/query", "sparql", "#!Label Title\n#!Format ?{t}\n#!Format [?{t}]\n" + TITLES);
		assertEquals(all, values(formatted, "Title"));
		// The #!Label line names the first format Title, and the unlabelled second format comes
		// back under the variable 1.
		assertEquals("[" + all.get(0) + "]", values(formatted, "1").get(0));
		// With format set to false, post-processing is skipped and the raw t values return.
		assertEquals(all, values(alice.form("POST", "relmui/query", "format", "false", "sparql", "#!Format [?{t}]\n" + TITLES), "t"));
	}

	@Test
	public void exportedResultsAreNamedAfterTheQueryWithoutCharactersFilesCannotHold() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		String query = saveQuery(alice, rootFolder(alice, "query", "shared"), "Q3 plan/risks: all?", "");
		HttpGet export = new HttpGet(query + "?method=exportCSV");

		Answer csv = RunningHost.send(export, "alice", "alice");
		// Slash, colon and question mark become underscores and spaces are percent-encoded. The
		// UTF-8 filename* form is used, except for an MSIE 8 User-Agent, which gets a plain
		// filename.
		assertEquals("attachment; filename*=UTF-8''Q3%20plan_risks_%20all_.csv", csv.header("Content-Disposition"));
		// The CSV starts with a byte order mark before the header line.
		assertTrue(csv.body, csv.body.startsWith("\uFEFF\"t\"\n"));
		export.setHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1)");
		assertEquals("attachment; filename=Q3%20plan_risks_%20all_.csv", RunningHost.send(export, "alice", "alice").header("Content-Disposition"));
	}

	@Test
	public void xmlResultsHaveTheQueryParametersFilledIn() throws Exception {
		BrowserSession alice = new BrowserSession("alice").accepting("application/sparql-results+xml");
		createFolder(alice, "query", "Parameter target", rootFolder(alice, "query", "shared"));

		// $title$ is replaced by the string from parameterValues. The filter matches the folder
		// created above, so the XML result holds a uri element.
		Answer xml = alice.form("POST", "relmui/query", "sparql", "SELECT ?s WHERE { ?s <http://purl.org/dc/terms/title> ?t FILTER(str(?t) = \"$title$\") }",
				"parameterValues", "{\"title\":{\"type\":\"string\",\"value\":\"Parameter target\"}}");

		assertEquals(xml.body, 200, xml.status);
		assertTrue(xml.body, xml.body.contains("<uri>"));
	}
}
