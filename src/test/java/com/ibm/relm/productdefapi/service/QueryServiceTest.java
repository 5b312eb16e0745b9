/*
 * Checks productdef/query with the SELECT and DESCRIBE forms over a freshly imported car tree,
 * plus its refusal of other query forms and of non-administrators. select reads the values out of
 * the service's report.
 */
package com.ibm.relm.productdefapi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import standin.host.RunningHost.Answer;

/** POST productdef/query. */
public class QueryServiceTest {

	@Test
	public void selectAndDescribeQueriesRunOverTheStoredProducts() throws Exception {
		String suffix = ProductDefinitionRequests.newSuffix();
		ProductDefinitionRequests.importCar(suffix);

		// The FILTER keeps only this suffix's engine and wheel titles, and ORDER BY puts them in a
		// fixed order, so the list must be exactly those two titles, engine first.
		assertEquals(Arrays.asList("Engine " + suffix, "Wheel " + suffix), ProductDefinitionRequests.select(
				"SELECT ?title WHERE { ?v a <http://jazz.net/ns/pd#ItemVersion> ; <" + ProductDefinitionRequests.DCTERMS + "title> ?title "
						+ "FILTER(STR(?title) IN (\"Engine " + suffix + "\", \"Wheel " + suffix + "\")) } ORDER BY ?title"));

		String engine = ProductDefinitionRequests.itemVersion("engine-" + suffix);
		// The DESCRIBE answer is checked only for the version URI and for its identifier text.
		Answer described = ProductDefinitionRequests.post("productdef/query", "admin", "DESCRIBE <" + engine + ">");
		assertEquals(described.body, 200, described.status);
		assertTrue(described.body, described.body.contains(engine) && described.body.contains("engine-" + suffix));
	}

	@Test
	public void otherQueryFormsAndNonAdministratorsAreRefused() throws Exception {
		// CONSTRUCT is neither SELECT nor DESCRIBE, so it is answered with 400.
		Answer construct = ProductDefinitionRequests.post("productdef/query", "admin", "CONSTRUCT { ?s ?p ?o } WHERE { ?s ?p ?o }");
		assertEquals(400, construct.status);
		assertTrue(construct.body, construct.body.contains("neither a SELECT nor a DESCRIBE"));

		// A non-administrator gets 500 with a message naming JazzAdmins.
		Answer refused = ProductDefinitionRequests.post("productdef/query", "alice", "SELECT ?s WHERE { ?s ?p ?o }");
		assertEquals(500, refused.status);
		assertTrue(refused.body, refused.body.contains("JazzAdmins"));
	}
}
