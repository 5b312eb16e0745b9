/*
 * Checks productdef/redact. A freshly imported tree has an audit for each item version's change
 * entry, and redacting the engine and car versions removes their audits while the wheel's stays.
 * Refusals are checked for a body with no URIs and for a non-administrator.
 */
package com.ibm.relm.productdefapi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.host.RunningHost.Answer;

/** POST productdef/redact. */
public class RedactServiceTest {

	/**
	 * Selects the audits attached to change entries whose trs:changed object is the given version.
	 */
	private static String auditsOf(String itemVersion) {
		return "SELECT ?audit WHERE { ?change <http://jazz.net/ns/trs#changed> <" + itemVersion + "> ; <http://jazz.net/ns/pd/extensions#audit> ?audit }";
	}

	@Test
	public void redactionRemovesTheAuditOfTheChangesOfTheItemVersions() throws Exception {
		String suffix = ProductDefinitionRequests.newSuffix();
		ProductDefinitionRequests.importCar(suffix);
		String engine = ProductDefinitionRequests.itemVersion("engine-" + suffix);
		String car = ProductDefinitionRequests.itemVersion("car-" + suffix);
		// The import leaves an audit for the engine, so there is something for the redaction to
		// remove.
		assertFalse(ProductDefinitionRequests.select(auditsOf(engine)).isEmpty());

		Answer redacted = ProductDefinitionRequests.post("productdef/redact", "admin", engine + "\n" + car + "\n");
		assertEquals(redacted.body, 200, redacted.status);
		// The answer has one Redacted line per URI, in the order they were sent.
		assertEquals("Redacted " + engine + "\nRedacted " + car + "\n", redacted.body);
		assertTrue(ProductDefinitionRequests.select(auditsOf(engine)).isEmpty());
		assertTrue(ProductDefinitionRequests.select(auditsOf(car)).isEmpty());
		// The wheel was not in the request, so its audit is still there.
		assertFalse(ProductDefinitionRequests.select(auditsOf(ProductDefinitionRequests.itemVersion("wheel-" + suffix))).isEmpty());
	}

	@Test
	public void redactionWithoutUrisOrByANonAdministratorIsRefused() throws Exception {
		// A body of only whitespace names no URI and is refused with 420.
		Answer empty = ProductDefinitionRequests.post("productdef/redact", "admin", " \n");
		assertEquals(420, empty.status);
		assertTrue(empty.body, empty.body.contains("No URIs were specified"));

		Answer refused = ProductDefinitionRequests.post("productdef/redact", "alice", "http://localhost/a");
		assertEquals(500, refused.status);
		assertTrue(refused.body, refused.body.contains("JazzAdmins"));
	}
}
