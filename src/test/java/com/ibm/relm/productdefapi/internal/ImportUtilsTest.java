/*
 * Posts Turtle import data to productdef/import over HTTP as admin and checks which data is
 * refused and what is stored, asking productdef/query with SPARQL afterwards. Identifiers carry a
 * random eight-character suffix so that they do not meet products stored by other tests or runs. A
 * refusal is expected with status 420 and a body that starts with the general invalid-data message
 * followed by the specific one. Empty select results show that a refused import stored none of its
 * products.
 */
package com.ibm.relm.productdefapi.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.junit.Test;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

/** Import data (POST productdef/import) is checked as a whole before any product of it is written. */
public class ImportUtilsTest {

	/**
	 * JUnit creates a new instance for each test method, so each test gets its own suffix.
	 */
	private final String suffix = UUID.randomUUID().toString().substring(0, 8);

	@Test
	public void identifiersMustBeDistinctAndResolved() throws Exception {
		// Item c of the first product is also the product identifier of the second product, so the
		// import is refused.
		assertRefused(product("p", "c", "") + product("c", "c2", ""), "RELPD0068E The imported product identifier c-" + suffix + " is also used as an item identifier.");
		assertRefused(product("p", "c", "pd_ext:childIdentifier \"nowhere-" + suffix + "\""),
				"RELPD0069E The import data refers to the identifier nowhere-" + suffix + ", which it does not contain.");
		// Both imports above were refused as a whole, so no version with identifier p was stored.
		assertEquals("", select("p"));
	}

	@Test
	public void aPredecessorMustBeAVersionOfTheSameItem() throws Exception {
		// p2 names p1 as its predecessor, but p1 belongs to item c1, so the pair is refused within
		// a single import.
		assertRefused(product("p1", "c1", "") + product("p2", "c2", "pd_ext:predecessorIdentifier \"p1-" + suffix + "\""),
				"RELPD0070E The imported product p2-" + suffix + " of the item c2-" + suffix + " has the predecessor p1-" + suffix + " of a different item c1-" + suffix + ".");
		assertEquals(200, post(product("p1", "c1", "")).status);
		// p1 is now stored, and the same mismatch is found against the stored predecessor, with
		// its own message.
		assertRefused(product("p2", "c2", "pd_ext:predecessorIdentifier \"p1-" + suffix + "\""),
				"RELPD0071E The imported product p2-" + suffix + " has the item identifier c2-" + suffix + ", which does not match the item of its existing predecessor p1-" + suffix + ".");
		// p3 has the same item c1, so it may follow the stored p1, and the select below finds a
		// binding for it.
		assertEquals(200, post(product("p3", "c1", "pd_ext:predecessorIdentifier \"p1-" + suffix + "\"")).status);
		assertTrue(select("p3").contains("value="));
	}

	@Test
	public void newIdentifiersDropAPredecessorOutsideTheImport() throws Exception {
		String data = product("p", "c", "pd_ext:predecessorIdentifier \"gone-" + suffix + "\"");
		assertRefused(data, "RELPD0069E The import data refers to the identifier gone-" + suffix + ", which it does not contain.");
		// With generateNewIdentifiers the predecessor outside the import is dropped and the import
		// succeeds. The empty select afterwards shows that no stored version keeps the identifier
		// p.
		Answer imported = post(data, "generateNewIdentifiers", "true");
		assertEquals(imported.body, 200, imported.status);
		assertEquals("", select("p"));
	}

	@Test
	public void aNewProductFollowsTheLastOfItsBranchThatWasAlreadyImported() throws Exception {
		String history = product("p1", "c", "") + product("p2", "c", "pd_ext:predecessorIdentifier \"p1-" + suffix + "\"");
		assertEquals(200, post(history).status);
		// Posting p1 and p2 again together with a new p3 succeeds, and the query confirms that p3
		// was stored as a revision of p2.
		Answer again = post(history + product("p3", "c", "pd_ext:predecessorIdentifier \"p2-" + suffix + "\""));
		assertEquals(again.body, 200, again.status);
		assertTrue(query("SELECT ?i WHERE { ?v <http://purl.org/dc/terms/identifier> \"p3-" + suffix
				+ "\" ; <http://www.w3.org/ns/prov#wasRevisionOf> [ <http://purl.org/dc/terms/identifier> ?i ] }").contains("p2-" + suffix));
	}

	/** One product of the import data, its identifiers made unique to this test. */
	private String product(String identifier, String concept, String more) {
		// Adds one blank-node product to the document. An empty "more" leaves a trailing ";"
		// before "]", which Turtle allows.
		return "<> pd_ext:product [ dcterms:identifier \"" + identifier + "-" + suffix + "\" ; pd_ext:conceptIdentifier \"" + concept + "-" + suffix
				+ "\" ; dcterms:title \"" + identifier + "\" ; " + more + " ] .\n";
	}

	private void assertRefused(String products, String message) throws Exception {
		Answer answer = post(products);
		assertEquals(answer.body, 420, answer.status);
		assertTrue(answer.body, answer.body.startsWith("RELPD0077E The import data is not valid.\n" + message));
	}

	private static Answer post(String products, String... headers) throws Exception {
		HttpPost post = new HttpPost(RunningHost.url("productdef/import"));
		post.setHeader("X-ibm-rmps-internal", "true");
		// Extra headers come as name and value pairs, and an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2) {
			post.setHeader(headers[i], headers[i + 1]);
		}
		// The pd_ext and dcterms prefix declarations are put in front so the product statements
		// can use them.
		post.setEntity(new StringEntity("@prefix pd_ext: <http://jazz.net/ns/pd/extensions#> . @prefix dcterms: <http://purl.org/dc/terms/> .\n" + products,
				ContentType.create("text/turtle", "UTF-8")));
		return RunningHost.send(post, "admin", "admin");
	}

	/** The bindings of the stored versions with the identifier, as the query service reports them. */
	private String select(String identifier) throws Exception {
		return query("SELECT ?v WHERE { ?v <http://purl.org/dc/terms/identifier> \"" + identifier + "-" + suffix + "\" }");
	}

	private static String query(String sparql) throws Exception {
		HttpPost query = new HttpPost(RunningHost.url("productdef/query"));
		query.setHeader("X-ibm-rmps-internal", "true");
		query.setEntity(new StringEntity(sparql, ContentType.create("text/plain", "UTF-8")));
		String body = RunningHost.send(query, "admin", "admin").body;
		// Keeps only the bindings before the "PD API operation" text. If that text were absent,
		// indexOf would return -1 and substring would throw.
		return body.substring(0, body.indexOf("PD API operation")).trim();
	}
}
