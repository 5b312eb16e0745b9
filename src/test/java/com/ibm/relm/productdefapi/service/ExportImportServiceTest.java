/*
 * Checks the RDF export and import services and the zip-based full export and import, all through
 * the request helpers as the administrator. Each test imports its own car tree with a fresh
 * suffix. The RDF round trip re-imports the exported body under new identifiers, and the zip round
 * trip counts the configuration versions that bind the first engine before and after the full
 * import. Refusals are checked for an import with no products, for an RDF export given two URIs
 * and for a full export given none.
 */
package com.ibm.relm.productdefapi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Test;

import standin.host.RunningHost.Answer;

/** POST productdef/export and productdef/import (RDF), productdef/fullexport and productdef/fullimport (zip). */
public class ExportImportServiceTest {

	@Test
	public void exportedProductsImportBackUnderNewIdentifiers() throws Exception {
		String suffix = ProductDefinitionRequests.newSuffix();
		String configurationVersion = ProductDefinitionRequests.importCar(suffix);

		// The body is the configuration version URI that importCar answered, and the export is
		// asked for in RDF/XML.
		Answer exported = ProductDefinitionRequests.post("productdef/export", "admin", configurationVersion, "Accept", "application/rdf+xml");
		assertEquals(exported.body, 200, exported.status);
		for (String title : new String[] { "Car ", "Engine ", "Wheel " }) {
			assertTrue(exported.body, exported.body.contains(title + suffix));
		}

		// With generateNewIdentifiers=true, and as in importCar, the second line of the answer
		// holds the new configuration version URI.
		Answer imported = ProductDefinitionRequests.post("productdef/import", "admin", exported.body, "Content-Type", "application/rdf+xml",
				"generateNewIdentifiers", "true");
		assertEquals(imported.body, 200, imported.status);
		String copy = imported.body.split("\n")[1].trim();
		assertNotEquals(configurationVersion, copy);
		// Two engine versions with the same title now exist, the original and the copy, so the
		// copy was added rather than written over the original.
		assertEquals(2, ProductDefinitionRequests.select("SELECT ?v WHERE { ?v a <http://jazz.net/ns/pd#ItemVersion> ; <"
				+ ProductDefinitionRequests.DCTERMS + "title> ?title FILTER(STR(?title) = \"Engine " + suffix + "\") }").size());
	}

	@Test
	public void importWithoutProductsAndExportOfTwoUrisAreRefused() throws Exception {
		// A lone triple that describes no product is refused with 420.
		Answer empty = ProductDefinitionRequests.post("productdef/import", "admin", "<a> <b> <c> .", "Content-Type", "text/turtle");
		assertEquals(420, empty.status);
		assertTrue(empty.body, empty.body.contains("does not contain any products"));

		// Two URIs on separate lines in one export body are refused with 420.
		Answer two = ProductDefinitionRequests.post("productdef/export", "admin", "http://localhost/a\nhttp://localhost/b");
		assertEquals(420, two.status);
	}

	@Test
	public void fullExportWritesAZipThatFullImportReadsBack() throws Exception {
		String suffix = ProductDefinitionRequests.newSuffix();
		String secondSuffix = ProductDefinitionRequests.newSuffix();
		ProductDefinitionRequests.importCar(suffix);
		ProductDefinitionRequests.importCar(secondSuffix);
		String first = ProductDefinitionRequests.itemVersion("car-" + suffix);
		String second = ProductDefinitionRequests.itemVersion("car-" + secondSuffix);
		// Counts the configuration versions, in any named graph, that have a part bound to the
		// first car's engine version; after the first import there is one.
		String bindingEngine = "SELECT ?c WHERE { GRAPH ?g { ?c a <http://jazz.net/ns/pd#ConfigurationVersion> . ?part <http://jazz.net/ns/pd#binding> <"
				+ ProductDefinitionRequests.itemVersion("engine-" + suffix) + "> } }";
		assertEquals(1, ProductDefinitionRequests.select(bindingEngine).size());

		// One version URI per line; the answer body is the path of the written zip, which here
		// holds two entries.
		Answer exported = ProductDefinitionRequests.post("productdef/fullexport", "admin", first + "\n" + second + "\n");
		assertEquals(exported.body, 200, exported.status);
		File zip = new File(exported.body);
		try (ZipFile entries = new ZipFile(zip)) {
			assertEquals(2, entries.size());
		}

		Answer imported = ProductDefinitionRequests.post("productdef/fullimport", "admin", zip.getPath());
		assertEquals(imported.body, 200, imported.status);
		assertTrue(imported.body, imported.body.contains(first));
		// After the full import, the engine version is bound from two configuration versions.
		assertEquals(2, ProductDefinitionRequests.select(bindingEngine).size());
		zip.delete();

		// A body holding only a newline names no URI and is refused with 420.
		Answer none = ProductDefinitionRequests.post("productdef/fullexport", "admin", "\n");
		assertEquals(420, none.status);
		assertTrue(none.body, none.body.contains("No URIs were specified"));
	}
}
