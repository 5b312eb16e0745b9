/*
 * Builds SPARQL text with SparqlQuery, either from a named predefined query or from a Properties
 * table of templates, and checks the produced text and the error messages. Arguments are a map
 * from names to values. Each $name becomes a SPARQL term chosen by the Java type of its value.
 * $Function(...) calls are expanded before variables. A predefined query also checks the argument
 * map against its declared interface: missing, wrongly typed and extra arguments are each refused.
 */
package com.ibm.relm.productdefapi.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/** Query arguments are checked against a query's interface and substituted into the query text as SPARQL terms. */
public class SparqlQueryTest {

	@Test
	public void argumentsMustMatchTheQueryInterface() throws Exception {
		// A SparqlVariable argument becomes a ?variable in the query rather than a constant.
		Map<String, Object> arguments = arguments("type", new Uri("http://example.org/Type"), "resource", new SparqlVariable("resource"));
		// The first refusal also shows that messages are prefixed with the name of the query being
		// built.
		assertRefused(SparqlQuery.RESOURCE_WITH_TYPE_AND_IDENTIFIER, arguments,
				"Error getting query RESOURCE_WITH_TYPE_AND_IDENTIFIER.\nQuery argument 'id' is missing.");
		arguments.put("id", Integer.valueOf(7));
		// The argument is present but has the wrong Java type.
		assertRefused(SparqlQuery.RESOURCE_WITH_TYPE_AND_IDENTIFIER, arguments, "Query argument 'id' should be a java.lang.String but is a java.lang.Integer.");
		arguments.put("id", "engine");
		arguments.put("owner", new Uri("http://example.org/owner"));
		// An argument that the interface does not declare is refused as strictly as a missing one.
		assertRefused(SparqlQuery.RESOURCE_WITH_TYPE_AND_IDENTIFIER, arguments, "Query argument 'owner' is specified but is not in the query interface.");
		arguments.remove("owner");

		String query = SparqlQuery.RESOURCE_WITH_TYPE_AND_IDENTIFIER.getQuery(arguments);
		// The text opens with PREFIX declarations, rdf among them, and the substituted body
		// follows them.
		assertTrue(query, query.startsWith("PREFIX ") && query.contains("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"));
		assertTrue(query, query.contains("?resource rdf:type <http://example.org/Type>") && query.contains("\"engine\""));
		String title = SparqlQuery.RESOURCE_WITH_TYPE_AND_IDENTIFIER.getTitle(arguments);
		// The title shows the arguments as plain text, without angle brackets or quotes.
		assertTrue(title, title.contains(" http://example.org/Type ") && title.contains(" engine"));
	}

	@Test
	public void variablesBecomeTermsOfTheirKindAndMustAllBeGivenAsSingletons() throws Exception {
		Properties queries = new Properties();
		// Five variables, each given a different kind of value below.
		queries.setProperty("Q", "$item $itemVersion $title $limit $created.");
		Map<String, Object> arguments = arguments("item", new Uri("http://example.org/item"), "itemVersion", new SparqlVariable("v"),
				"title", "say \"hi\"\n\\", "limit", Integer.valueOf(10), "created", new Date(0));
		// The URI goes in angle brackets and the SparqlVariable becomes ?v. The string is quoted
		// with its quotes, newline and backslash escaped, the integer stays bare, and Date(0)
		// becomes the xsd:dateTime literal 1970-01-01T00:00:00Z.
		assertEquals("<http://example.org/item> ?v \"say \\\"hi\\\"\\n\\\\\" 10 \"1970-01-01T00:00:00Z\"^^<http://www.w3.org/2001/XMLSchema#dateTime>.",
				body(SparqlQuery.getQuery(queries, "Q", arguments)));

		arguments.remove("limit");
		assertRefused(queries, arguments, "Variable 'limit' is not defined in the query arguments.");
		arguments.put("limit", Collections.singletonList(Integer.valueOf(10)));
		// A plain variable needs one value, so even a one-element list is refused.
		assertRefused(queries, arguments, "Variable 'limit' is defined as a Collection in the query arguments when it must be a singleton.");
	}

	@Test
	public void queryFunctionsExpandBeforeVariables() throws Exception {
		Properties queries = new Properties();
		// $UNION fills template BODY once per element of member, with a third argument of 2, and
		// the expected text below shows the resulting layout.
		queries.setProperty("Q", "SELECT * WHERE {\n$UNION(member, BODY, 2)\n}");
		queries.setProperty("BODY", "$member a $type .");
		Map<String, Object> arguments = arguments("member", Arrays.asList(new Uri("http://example.org/a"), new Uri("http://example.org/b")),
				"type", new SparqlVariable("type"));
		// Two elements give two branches joined by UNION. In each branch $member takes one element
		// and $type stays ?type.
		assertEquals("SELECT * WHERE {\n  {\n    {<http://example.org/a> a ?type .}\n    UNION\n    {<http://example.org/b> a ?type .}\n  }\n}",
				body(SparqlQuery.getQuery(queries, "Q", arguments)));
		arguments.put("member", Collections.emptyList());
		// An empty collection would leave UNION with no branches, so it is refused.
		assertRefused(queries, arguments, "The query argument 'member' specified in the UNION query function is an empty Collection.");

		queries.setProperty("Q", "$Boolean(TRUE) $Boolean(yes) $PinMode(UNPINNED) $RdfConstants(PD_RDF_TYPE_ITEM)");
		// $Boolean reads TRUE regardless of case and turns any other word, such as yes, into
		// false. $PinMode and $RdfConstants expand named constants to their URIs.
		assertEquals("\"true\"^^<http://www.w3.org/2001/XMLSchema#boolean> \"false\"^^<http://www.w3.org/2001/XMLSchema#boolean> "
				+ "<http://jazz.net/ns/pd/extensions#unpinned> <http://jazz.net/ns/pd#Item>", body(SparqlQuery.getQuery(queries, "Q", arguments())));
		queries.setProperty("Q", "$Boolean(true, false)");
		// Argument counts of query functions are checked: Boolean takes one argument and UNION
		// takes three.
		assertRefused(queries, arguments(), "QueryFunction BooleanQueryFunction takes one argument");
		queries.setProperty("Q", "$UNION(member, BODY)");
		assertRefused(queries, arguments, "QueryFunction UnionQueryFunction takes 3 arguments");
		queries.setProperty("Q", "$Lookup(x)");
		assertRefused(queries, arguments(), "Query function Lookup is not defined.");
	}

	/**
	 * Pairs each name with the value after it in a mutable map, so tests can put and remove
	 * entries later. An odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, Object> arguments(Object... namesAndValues) {
		Map<String, Object> arguments = new HashMap<String, Object>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			arguments.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return arguments;
	}

	/** The query text after the PREFIX lines. */
	private static String body(String query) {
		// The PREFIX block ends at the first blank line, and the body starts two characters later.
		return query.substring(query.indexOf("\n\n") + 2);
	}

	private static void assertRefused(Properties queries, Map<String, Object> arguments, String message) {
		try {
			SparqlQuery.getQuery(queries, "Q", arguments);
			fail();
		} catch (ProductDefinitionException e) {
			// Only containment is checked, because messages carry extra context such as the query
			// name.
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	private static void assertRefused(SparqlQuery query, Map<String, Object> arguments, String message) {
		try {
			query.getQuery(arguments);
			fail();
		} catch (ProductDefinitionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
