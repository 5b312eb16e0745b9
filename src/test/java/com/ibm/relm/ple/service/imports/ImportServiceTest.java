/*
 * Checks importing an exported product as a new hierarchy over HTTP. Each test starts with
 * exportAndImport, which creates a product, exports it as RDF/XML, fetches the file and posts it
 * as a multipart import. The import runs on after the answer, so the tests poll its progress by
 * import id until the status reads Complete. The first test then reads the created configuration
 * and clears the import history. The second checks that an import begun before any listing shows
 * up in it.
 */
package com.ibm.relm.ple.service.imports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.relm.ple.service.Products;
import com.ibm.relm.ple.service.rtc.RtcProducts;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.nio.charset.StandardCharsets;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class ImportServiceTest {

	@Test
	public void exportedProductIsImportedAsANewHierarchyAndTheHistoryCleared() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		// The answer only starts the import. Its JSON carries the importId that the progress query
		// needs.
		Answer started = exportAndImport(admin, "Sledge");

		assertEquals(started.body, 200, started.status);
		String progressQuery = "ple/import?progress=true&importId=" + Products.json(started).get("importId");
		JSONObject progress = Products.json(admin.get(progressQuery, null));
		// Polls up to 100 times at 100 ms intervals, about ten seconds, and stops as soon as the
		// status reads Complete.
		for (int i = 0; i < 100 && !"Complete".equals(progress.get("status")); i++) {
			Thread.sleep(100);
			progress = Products.json(admin.get(progressQuery, null));
		}
		assertEquals(progress.toString(), "Complete", progress.get("status"));
		JSONObject statistics = (JSONObject) progress.get("statistics");
		assertEquals(1L, ((Number) statistics.get("numberOfProductsCreated")).longValue());
		// Keeps only the part after the last slash, the id form that Products.tree takes.
		String imported = ((String) ((JSONArray) statistics.get("importedConfigurationVersionUris")).get(0)).replaceFirst(".*/", "");
		assertEquals("Sledge", Products.tree(admin, imported).get("name"));

		// DELETE clears the import history, so the listing afterwards no longer holds this
		// import's id.
		assertEquals(200, admin.form("DELETE", "ple/import").status);
		assertFalse(admin.get("ple/import", null).body.contains((String) progress.get("id")));
	}

	@Test
	public void anImportStartedBeforeTheFirstListingIsListedAndCompletes() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		Answer started = exportAndImport(admin, "Toboggan");

		Answer listing = admin.get("ple/import", null);
		// The listing names the uploaded file, the lower-cased title with .xml added.
		assertTrue(listing.body, listing.body.contains("toboggan.xml"));
		String progressQuery = "ple/import?progress=true&importId=" + Products.json(started).get("importId");
		Answer progress = admin.get(progressQuery, null);
		// This loop searches the raw body for the quoted status and parses JSON only in the final
		// check.
		for (int i = 0; i < 100 && !progress.body.contains("\"Complete\""); i++) {
			Thread.sleep(100);
			progress = admin.get(progressQuery, null);
		}
		assertEquals(progress.body, "Complete", Products.json(progress).get("status"));
	}

	/** Makes a product with the title, exports it as RDF/XML and starts importing the file as a new hierarchy. */
	private static Answer exportAndImport(BrowserSession admin, String title) throws Exception {
		// The answer is the new product's site, which the export request needs.
		String site = RtcProducts.newProduct(admin, title);
		String fileName = title.toLowerCase();
		// The export answers with an id. Fetching ple/export with that id returns the file text,
		// which is turned into UTF-8 bytes for the upload.
		Object exportId = Products.json(admin.form("POST", "ple/export", "site", site, "fileName", fileName, "fileFormat", "RDF/XML")).get("id");
		byte[] file = admin.get("ple/export?id=" + exportId, null).body.getBytes(StandardCharsets.UTF_8);
		// The form fields give the file part with its name and type, its language, new-hierarchy
		// mode and the project to import into.
		return admin.send("POST", "ple/import", MultipartEntityBuilder.create()
				.addBinaryBody("importFile", file, ContentType.create("application/rdf+xml"), fileName + ".xml")
				.addTextBody("language", "RDF/XML").addTextBody("newHierarchy", "true").addTextBody("jazzProjectId", BrowserSession.PROJECT).build());
	}
}
