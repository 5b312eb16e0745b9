/*
 * Tests the SPARQL text that SparqlQueries builds by running it with Jena against a small
 * in-memory Turtle model and comparing the values one result variable takes. The found helper
 * executes a SELECT query and collects the values, and the filters helper supplies an
 * ICommonFilters with chosen filter clauses.
 */
package com.ibm.xtools.relm.relmanalysisservices.internal;

import static org.junit.Assert.assertEquals;

import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.xtools.impactanalysis.common.ICommonFilters;

import java.io.StringReader;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class SparqlQueriesTest {

	/**
	 * Two subjects point at the goal resource: one by refines only, one by both refines and
	 * traces. The first subject's IRI holds the percent escapes %20 and %3E, so a lookup by "a
	 * b>c" matches only if the query encodes the URI the same way.
	 */
	private static final Model MODEL = ModelFactory.createDefaultModel().read(new StringReader(
			"@prefix t: <http://example.org/type/> . @prefix l: <http://example.org/link/> .\n"
			+ "<http://example.org/doc/a%20b%3Ec> a t:Document ; l:refines <http://example.org/goal> .\n"
			+ "<http://example.org/plain> a t:Plain ; l:refines <http://example.org/goal> ; l:traces <http://example.org/goal> .\n"),
			null, "TURTLE");

	/** The values of the variable in the rows the query finds in the model. */
	private static Set<String> found(String query, String variable) {
		// A TreeSet makes the assertions ignore row order and repeated rows, such as the same type
		// found by two union branches.
		Set<String> values = new TreeSet<String>();
		ResultSet rows = QueryExecutionFactory.create(query, MODEL).execSelect();
		while (rows.hasNext()) {
			// Every row must bind the variable, since its value is read without a null check.
			values.add(rows.next().get(variable).toString());
		}
		return values;
	}

	/**
	 * Only the elements filter and the all-intra-links filter are configurable here. The other
	 * three getters give FILTER(false), so a query that used them would find no rows.
	 */
	private static ICommonFilters filters(final String elements, final String intraLinks) {
		return new ICommonFilters() {
			public String getElementsFilter() {
				return elements;
			}

			public String getInterLinksFilter() {
				return "FILTER(false)";
			}

			public String getIntraLinksFilter() {
				return "FILTER(false)";
			}

			public String getAllInterLinksFilters() {
				return "FILTER(false)";
			}

			public String getAllIntraLinksFilters() {
				return intraLinks;
			}
		};
	}

	@Test
	public void eachUriIsEncodedIntoItsOwnUnionBranch() {
		Set<String> uris = new LinkedHashSet<String>(List.of("http://example.org/doc/a b>c", "http://example.org/plain"));

		assertEquals(Set.of("http://example.org/type/Document", "http://example.org/type/Plain"), found(SparqlQueries.typesQuery(uris), "typeUri"));
		// With a single URI, only the plain subject's type comes back.
		assertEquals(Set.of("http://example.org/type/Plain"), found(SparqlQueries.typesQuery(Set.of("http://example.org/plain")), "typeUri"));
	}

	@Test
	public void theElementsAndIntraLinksFiltersNarrowTheLinks() {
		Set<String> goal = new HashSet<String>(List.of("http://example.org/goal"));
		String inbound = SparqlQueries.inboundLinksNoTypesQuery(goal, null);
		assertEquals(Set.of("http://example.org/link/refines", "http://example.org/link/traces"), found(inbound, "predicateUri"));
		// Empty filter strings must produce exactly the same query text as passing no filters at
		// all.
		assertEquals(inbound, SparqlQueries.inboundLinksNoTypesQuery(goal, filters("", "")));

		// An elements filter that keeps only the plain subject drops the encoded document's
		// refines link.
		String onlyPlain = SparqlQueries.inboundLinksNoTypesQuery(goal, filters("FILTER(?subject = <http://example.org/plain>)", ""));
		assertEquals(Set.of("http://example.org/plain"), found(onlyPlain, "subject"));
		// Restricting the predicate to traces leaves a single link.
		String onlyTraces = SparqlQueries.inboundLinksNoTypesQuery(goal, filters("", "FILTER(?predicateUri = <http://example.org/link/traces>)"));
		assertEquals(Set.of("http://example.org/link/traces"), found(onlyTraces, "predicateUri"));
	}
}
