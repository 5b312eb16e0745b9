/*
 * Pins down Uri and Qname as pure values: equality and trimming, cutting the fragment, query and
 * trailing slash, decoding query parameters, renaming prefixes, batching collections, and
 * qualified names over known namespaces.
 */
package com.ibm.relm.productdefapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** How product-definition URIs and qualified names are taken apart, compared and rewritten. */
public class UriTest {

	@Test
	public void urisAreComparedTrimmedAndABlankNodeIsTheEmptyUri() {
		assertEquals(new Uri("http://example.org/a"), new Uri(" http://example.org/a\n"));
		// A Jena blank node has no URI, so the Uri built from it equals Uri.EMPTY.
		assertEquals(Uri.EMPTY, new Uri(ModelFactory.createDefaultModel().createResource()));
		assertEquals("<http://example.org/a>", new Uri(" http://example.org/a ").asSparqlTerm());
	}

	@Test
	public void fragmentQueryAndTrailingSlashAreCutOff() throws Exception {
		Uri uri = new Uri("http://example.org/products/engine#branch_1");
		assertEquals(new Uri("http://example.org/products/engine"), uri.withoutFragment());
		// The fragment is cut whether or not it holds percent-escapes.
		assertEquals(new Uri("http://example.org/products/engine"), new Uri("http://example.org/products/engine#branch%201").withoutFragment());
		assertEquals("engine", uri.getResourceName());
		assertEquals("engine", new Uri("engine").getResourceName());
		// The query is cut at the first question mark, so "?raw=true?x" goes as a whole.
		assertEquals(new Uri("http://example.org/resource"), new Uri("http://example.org/resource?raw=true?x").withoutQuery());
		// Only one trailing slash goes: "a//" becomes "a/". A trailing backslash counts as a
		// slash.
		assertEquals(new Uri("http://example.org/a/"), new Uri("http://example.org/a//").withoutTrailingSlash());
		assertEquals(new Uri("http://example.org/a"), new Uri("http://example.org/a\\").withoutTrailingSlash());
	}

	@Test
	public void queryParametersAreDecodedOnce() throws Exception {
		// The "&&" piece is skipped, "flag" with no "=" maps to "", and a repeated name keeps its
		// last value, so raw ends as "2 2" rather than "1+1".
		Map<String, String> parameters = new Uri("http://example.org/r?raw=1%2B1&&vvc.configuration=http%3A%2F%2Fh%2Fc%3Fa%3D1%26b%3D2&flag&raw=2%202")
				.getQueryParameters();
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("raw", "2 2");
		expected.put("vvc.configuration", "http://h/c?a=1&b=2");
		expected.put("flag", "");
		assertEquals(expected, parameters);
		// %2B decodes once to "+" and is not decoded again into a space.
		assertEquals("1+1", new Uri("http://example.org/r?raw=1%2B1").getQueryParameters().get("raw"));
	}

	@Test
	public void prefixesAreReplacedOrRemoved() {
		Uri uri = new Uri("http://old.example.org/relm/productdef/resource/item_1");
		Map<Uri, Uri> renames = Collections.singletonMap(new Uri("http://old.example.org/relm"), new Uri("https://new.example.org:9443/relm"));
		// The matching prefix is replaced and the rest kept: the new base followed by
		// /productdef/resource/item_1.
		assertEquals(new Uri("https://new.example.org:9443/relm/productdef/resource/item_1"), uri.rename(renames));
		Uri other = new Uri("http://elsewhere.example.org/x");
		// With no matching prefix, the very same instance comes back.
		assertSame(other, other.rename(renames));
		assertEquals(new Uri("/productdef/resource/item_1"), uri.relativeTo(new Uri("http://old.example.org/relm")));
		assertNull(other.relativeTo(new Uri("http://old.example.org/relm")));
	}

	@Test
	public void collectionsAreSplitIntoListsOfAtMostTheMaximum() {
		Uri a = new Uri("a"), b = new Uri("b"), c = new Uri("c"), d = new Uri("d"), e = new Uri("e");
		// Five items in lists of two give sizes 2, 2 and 1. An empty input gives one empty list,
		// and a maximum of 0 is refused.
		assertEquals(Arrays.asList(Arrays.asList(a, b), Arrays.asList(c, d), Arrays.asList(e)), Uri.splitCollection(Arrays.asList(a, b, c, d, e), 2));
		assertEquals(Arrays.asList(Collections.emptyList()), Uri.splitCollection(Collections.<Uri>emptyList(), 2));
		try {
			Uri.splitCollection(Arrays.asList(a), 0);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void aQnameIsTheUriOfAKnownNamespaceAndItsLocalName() {
		Qname title = new Qname("dcterms", "title");
		// A Qname equals the plain Uri made of its namespace URI followed by its local name.
		assertEquals(new Uri("http://purl.org/dc/terms/title"), title);
		assertEquals("dcterms:title", title.toString());
		assertEquals("http://purl.org/dc/terms/", title.getNamespaceUri());
		try {
			new Qname("unknown", "title");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Unknown namespace: unknown", e.getMessage());
		}
	}
}
