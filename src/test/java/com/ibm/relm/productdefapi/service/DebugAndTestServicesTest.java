/*
 * Checks the productdef/debug and productdef/test services against a car product tree imported
 * with a suffix of its own. The debug test runs ExportAll into a temporary directory and looks for
 * the engine version's Turtle file. It then checks that an unknown debug test name is refused. The
 * script test posts a Turtle test script that reads the engine version and checks its identifier:
 * once with the right value, and once with the wheel's identifier.
 */
package com.ibm.relm.productdefapi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.Test;

import standin.host.RunningHost.Answer;

/** productdef/debug (a debug test run by name) and productdef/test (a test script). */
public class DebugAndTestServicesTest {

	@Test
	public void theExportAllDebugTestWritesTheStoredResourcesAndUnknownTestsAreRefused() throws Exception {
		String suffix = ProductDefinitionRequests.newSuffix();
		ProductDefinitionRequests.importCar(suffix);
		String engine = ProductDefinitionRequests.itemVersion("engine-" + suffix);
		// The directory's path is passed to the service as the resultsDirectory header, and the
		// service writes its export files under it.
		Path results = Files.createTempDirectory("debug");

		Answer ran = ProductDefinitionRequests.post("productdef/debug", "admin", "ExportAll", "resultsDirectory", results.toString());
		assertEquals(ran.body, 200, ran.status);
		try (Stream<Path> files = Files.walk(results)) {
			// Path.endsWith compares whole name elements, so this matches a file named exactly
			// after the last segment of the engine URI plus .ttl; a URI ending in /abc gives
			// abc.ttl. get() throws if no such file was written.
			Path written = files.filter(file -> file.endsWith(engine.substring(engine.lastIndexOf('/') + 1) + ".ttl")).findFirst().get();
			assertTrue(new String(Files.readAllBytes(written), StandardCharsets.UTF_8).contains("Engine " + suffix));
		}

		// A name that matches no debug test is answered with 400.
		Answer unknown = ProductDefinitionRequests.post("productdef/debug", "admin", "NoSuchDebugTest");
		assertEquals(400, unknown.status);
		assertTrue(unknown.body, unknown.body.contains("does not exist"));
	}

	@Test
	public void aScriptReadsAStoredItemVersionAndChecksItsStatements() throws Exception {
		String suffix = ProductDefinitionRequests.newSuffix();
		ProductDefinitionRequests.importCar(suffix);
		String engine = ProductDefinitionRequests.itemVersion("engine-" + suffix);
		File results = Files.createTempDirectory("pdtest").toFile();

		// The first run expects the engine's own identifier and passes with 200.
		Answer passed = runScript(engine, "engine-" + suffix, results);
		assertEquals(passed.body, 200, passed.status);
		assertTrue(passed.body, passed.body.startsWith("Passed test Read the engine"));

		// The second run expects the wheel's identifier, so the check reports the actual and
		// expected objects and the service answers 400.
		Answer failed = runScript(engine, "wheel-" + suffix, results);
		assertEquals(400, failed.status);
		assertTrue(failed.body, failed.body.contains("Actual objects:\n    engine-" + suffix + "\nExpected objects:\n    wheel-" + suffix));
		// Each run writes <base>_<time>.results; the second run's file sorts last
		File[] resultFiles = results.listFiles();
		// File objects sort by their path names, and the base name and directory are the same for
		// both runs, so the order depends only on the time part.
		Arrays.sort(resultFiles);
		assertTrue(new String(Files.readAllBytes(resultFiles[resultFiles.length - 1].toPath()), StandardCharsets.UTF_8).contains("FAILED Test: Read the engine"));
	}

	private static Answer runScript(String itemVersion, String expectedIdentifier, File results) throws Exception {
		// The script's GetResource action loads the item version into a model named engine. Its
		// nextAction, CheckModelStatements, looks in that model for a dcterms:identifier statement
		// with the expected value, and baseResultsFilename gives the results files their base
		// name.
		String script = "@prefix pd_test: <http://jazz.net/ns/pd/test#> . @prefix dcterms: <" + ProductDefinitionRequests.DCTERMS + "> .\n"
				+ "<> dcterms:title \"Read the engine\" ; pd_test:baseResultsFilename \"engine\" ; pd_test:action [\n"
				+ "  pd_test:actionName \"GetResource\" ; pd_test:arguments [ pd_test:resource <" + itemVersion + "> ; pd_test:defineModelName \"engine\" ] ;\n"
				+ "  pd_test:nextAction [ pd_test:actionName \"CheckModelStatements\" ; pd_test:arguments [ pd_test:modelName \"engine\" ;\n"
				+ "    pd_test:statementPredicate dcterms:identifier ; pd_test:statementObject \"" + expectedIdentifier + "\" ] ] ] .\n";
		return ProductDefinitionRequests.post("productdef/test", "admin", script, "Content-Type", "text/turtle", "resultsDirectory", results.getPath(),
				"background", "false");
	}
}
