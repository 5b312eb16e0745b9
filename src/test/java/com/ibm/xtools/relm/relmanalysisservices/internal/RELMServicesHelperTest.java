/*
 * Checks, without a server, how RELMServicesHelper turns query solution rows into analysis
 * elements, relations and names. The row helper builds a QuerySolutionMap from name/value pairs,
 * and name reads the element name the helper derives from such a row. The tests fix the preference
 * among label variables, the shortening of long names, the splitting of type lists at "**", and
 * which relation end counts as known in each direction.
 */
package com.ibm.xtools.relm.relmanalysisservices.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.hp.hpl.jena.query.QuerySolutionMap;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.ibm.xtools.impactanalysis.impact.provider.IResultAnalysisElement;
import com.ibm.xtools.impactanalysis.impact.provider.IResultAnalysisElement2;
import com.ibm.xtools.impactanalysis.impact.provider.IResultAnalysisRelation2;

import java.util.List;

import org.junit.Test;

public class RELMServicesHelperTest {

	private static final String SUBJECT = "http://example.org/rm/subject";
	private static final String OBJECT = "http://example.org/rm/object";
	/**
	 * Its last segment is longer than 30 characters, so the relation name built from it is
	 * shortened.
	 */
	private static final String PREDICATE = "http://example.org/links/satisfiedByTheDesignOfTheVehicle";

	/** A query solution of the variables (names and values in turn); values starting with "http:" are resources. */
	private static QuerySolutionMap row(String... namesAndValues) {
		QuerySolutionMap row = new QuerySolutionMap();
		// Values are read in pairs, so the arguments must come in an even count.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			String value = namesAndValues[i + 1];
			// Only the prefix http: makes a resource; urn: or any other value becomes a plain
			// literal.
			row.add(namesAndValues[i], value.startsWith("http:") ? ResourceFactory.createResource(value) : ResourceFactory.createPlainLiteral(value));
		}
		return row;
	}

	private static String name(String... namesAndValues) {
		return new RELMServicesHelper().createElement(row(namesAndValues)).getName();
	}

	@Test
	public void elementNameTakesTheMostPreferredLabelAndShortensLongOnes() {
		String uri = "http://example.org/rm/requirement_7";
		// rdfsLabel wins over dctermsTitle and is trimmed.
		assertEquals("Brake", name("elementUri", uri, "rdfsLabel", " Brake ", "dctermsTitle", "Brakes"));
		// A short title and a title are joined as "short: title".
		assertEquals("REQ-12: Login page", name("elementUri", uri, "oslcShortTitle", "REQ-12", "dctermsTitle", "Login page"));
		// With "Login" and "Login page" the short title is not repeated, and only the title
		// remains.
		assertEquals("Login page", name("elementUri", uri, "oslcShortTitle", "Login", "dctermsTitle", "Login page"));
		// A blank title leaves the short title alone.
		assertEquals("REQ-12", name("elementUri", uri, "oslcShortTitle", "REQ-12", "dctermsTitle", " "));
		// dcElementsTitle wins over umlLabel, which is used when it is the only label.
		assertEquals("Elements title", name("elementUri", uri, "dcElementsTitle", "Elements title", "umlLabel", "Class"));
		assertEquals("Class", name("elementUri", uri, "umlLabel", "Class"));
		// With no label, the text after the URI's last slash is the name.
		assertEquals("requirement_7", name("elementUri", uri));
		// A URI with a fragment is named by the text after '#'.
		assertEquals("fragment", name("elementUri", "http://example.org/rm/model#fragment"));

		// A title of exactly 70 characters is kept whole, while a longer one keeps its first 70
		// and gets "...".
		String seventy = "0123456789012345678901234567890123456789012345678901234567890123456789";
		assertEquals(seventy, name("elementUri", uri, "dctermsTitle", seventy));
		assertEquals(seventy + "...", name("elementUri", uri, "dctermsTitle", seventy + "-and-more"));

		IResultAnalysisElement2 element = (IResultAnalysisElement2) new RELMServicesHelper()
				.createElement(row("elementUri", uri, "elementTypes", "http://t/A**http://t/B"));
		assertEquals(List.of("http://t/A", "http://t/B"), element.getTypes());
		// The element's tool is the common domain URI.
		assertEquals(RELMCommonDomainConstants.DOMAIN_URI, element.getTool());
	}

	@Test
	public void relationKeepsTheKnownEndNamelessAndNamesTheLinkFromItsUri() {
		QuerySolutionMap link = row("subject", SUBJECT, "object", OBJECT, "predicateUri", PREDICATE, "dctermsTitle", "Far end",
				"subjectTypes", "http://t/Requirement", "objectTypes", "http://t/Part**http://t/Item");

		// OUT makes the subject the known source and the object the unknown target.
		IResultAnalysisRelation2 outgoing = RELMServicesHelper.createRelation(link, RELMServicesHelper.Direction.OUT);
		assertSame(outgoing.getSource(), outgoing.getKnownResource());
		assertSame(outgoing.getTarget(), outgoing.getUnKnownResource());
		// The known end gets an empty name, since the label variables name only the far end.
		assertEquals("", outgoing.getSource().getName());
		assertEquals("Far end", outgoing.getTarget().getName());
		assertEquals(List.of("http://t/Requirement"), outgoing.getKnownResource().getTypes());
		assertEquals(List.of("http://t/Part", "http://t/Item"), outgoing.getUnKnownResource().getTypes());
		// Without predicateLabel the name comes from the predicate's last segment, 32 characters
		// here, shortened to its first 7 and last 20 with "..." between.
		assertEquals("satisfi...heDesignOfTheVehicle", outgoing.getRelationName());
		// The relation URI joins the subject, predicate and object URIs with underscores.
		assertEquals(SUBJECT + "_" + PREDICATE + "_" + OBJECT, outgoing.getRelationURI());
		assertFalse(outgoing.isInter());

		// IN swaps the roles: the object is the known target and the subject the unknown source.
		IResultAnalysisRelation2 incoming = RELMServicesHelper.createRelation(link, RELMServicesHelper.Direction.IN);
		assertSame(incoming.getTarget(), incoming.getKnownResource());
		assertEquals("Far end", incoming.getSource().getName());
		assertEquals("", incoming.getTarget().getName());
		// Types follow their end, so the known end has the object's types here.
		assertEquals(List.of("http://t/Part", "http://t/Item"), incoming.getKnownResource().getTypes());

		// An added predicateLabel names the relation instead of its URI.
		link.add("predicateLabel", ResourceFactory.createPlainLiteral("satisfied by"));
		assertEquals("satisfied by", RELMServicesHelper.createRelation(link, RELMServicesHelper.Direction.IN).getRelationName());
	}

	@Test
	public void namesFromUrisKeepTheLastSegmentAndShortenLongOnes() {
		assertEquals("hasPart", RELMServicesHelper.createNameFromUri("http://purl.org/dc/terms/hasPart"));
		// A URI without a slash is kept whole.
		assertEquals("urn:x-relm:part", RELMServicesHelper.createNameFromUri("urn:x-relm:part"));
		assertEquals("abcdefghijklmnopqrstuvwxyz1234", RELMServicesHelper.createNameFromUri("http://x/abcdefghijklmnopqrstuvwxyz1234"));
		// Thirty characters stay whole; thirty-one become the first 7, "..." and the last 20.
		assertEquals("abcdefg...lmnopqrstuvwxyz12345", RELMServicesHelper.createNameFromUri("http://x/abcdefghijklmnopqrstuvwxyz12345"));
	}
}
