/*
 * Checks four diagnostic services over HTTP as the administrator. listmappings is given the item
 * concept found through dcterms:isVersionOf, and is refused when given a version instead. Logger
 * levels are set by name=level lines and then read back. The threadsinfo and storagecache reports
 * are matched by their text.
 */
package com.ibm.relm.productdefapi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.host.RunningHost.Answer;

/** productdef/listmappings, productdef/logger, productdef/threadsinfo and productdef/storagecache. */
public class DiagnosticServicesTest {

	@Test
	public void listMappingsReportsTheVersionsOfAConceptAndRefusesAVersion() throws Exception {
		String suffix = ProductDefinitionRequests.newSuffix();
		ProductDefinitionRequests.importCar(suffix);
		String engine = ProductDefinitionRequests.itemVersion("engine-" + suffix);
		// The concept is the object of the engine version's dcterms:isVersionOf statement, taken
		// as the first value of the query report.
		String item = ProductDefinitionRequests.select("SELECT ?i WHERE { <" + engine + "> <" + ProductDefinitionRequests.DCTERMS + "isVersionOf> ?i }").get(0);

		Answer report = ProductDefinitionRequests.post("productdef/listmappings", "admin", item);
		assertEquals(report.body, 200, report.status);
		assertTrue(report.body, report.body.startsWith("Mappings report for ItemResource \"Engine " + suffix + "\" at " + item));
		assertTrue(report.body, report.body.contains("Version " + engine + ", ItemVersionResource Engine " + suffix + "-1"));

		// Passing the version URI where a concept is expected is answered with 409.
		Answer notAConcept = ProductDefinitionRequests.post("productdef/listmappings", "admin", engine);
		assertEquals(409, notAConcept.status);
	}

	@Test
	public void loggerLevelsAreSetByNameAndUnknownLoggersRefused() throws Exception {
		// The line names the logger and its level; both the POST answer and a later GET list the
		// new setting.
		Answer set = ProductDefinitionRequests.post("productdef/logger", "admin", "com.ibm.relm.productdefapi.query=WARN\n");
		assertEquals(set.body, 200, set.status);
		assertTrue(set.body, set.body.contains("com.ibm.relm.productdefapi.query=WARN"));
		assertTrue(ProductDefinitionRequests.get("productdef/logger", "admin").body.contains("com.ibm.relm.productdefapi.query=WARN"));

		// A logger name that is not known is answered with 400, and the message names it.
		Answer unknown = ProductDefinitionRequests.post("productdef/logger", "admin", "com.example.nothing=DEBUG");
		assertEquals(400, unknown.status);
		assertTrue(unknown.body, unknown.body.contains("Unknown logger com.example.nothing"));
	}

	@Test
	public void threadsAndStorageCacheAreReported() throws Exception {
		Answer threads = ProductDefinitionRequests.get("productdef/threadsinfo", "admin");
		assertEquals(200, threads.status);
		assertTrue(threads.body, threads.body.contains("\"Tracked resource set updater\""));

		ProductDefinitionRequests.importCar(ProductDefinitionRequests.newSuffix());
		// The pattern allows a count with commas, such as 1,234, and a whole-number percentage;
		// (?s) lets .* run across the report's line breaks.
		Answer cache = ProductDefinitionRequests.get("productdef/storagecache", "admin");
		assertEquals(200, cache.status);
		assertTrue(cache.body, cache.body.matches("(?s)The storage cache contains [\\d,]+ entries.*The cache hit rate is \\d+%.*"));
	}
}
