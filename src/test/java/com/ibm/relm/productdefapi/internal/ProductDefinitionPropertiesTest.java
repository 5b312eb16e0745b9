/*
 * Calls the static readers of ProductDefinitionProperties on values set into its shared instance
 * under test-only keys. A value parses as a bracketed URI or as prefix:name in a known namespace.
 * Numbers and switches fall back to defaults when they are missing or cannot be parsed.
 */
package com.ibm.relm.productdefapi.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.relm.productdefapi.Qname;
import com.ibm.relm.productdefapi.Uri;

import java.util.Arrays;

import org.junit.Test;

/** Settings of productdef.properties are read with defaults for what is missing or malformed. */
public class ProductDefinitionPropertiesTest {

	@Test
	public void valuesAreBracketedUrisOrNamesInAKnownNamespace() {
		assertEquals(new Uri("http://example.org/a"), ProductDefinitionProperties.getUriFromValue("<http://example.org/a>"));
		Uri label = ProductDefinitionProperties.getUriFromValue("rdfs:label");
		assertTrue(label instanceof Qname);
		assertEquals(new Uri("http://www.w3.org/2000/01/rdf-schema#label"), label);
		// Each of these is refused: an unclosed bracket, no prefix, two colons and an unknown
		// prefix.
		for (String invalid : new String[] { "<http://example.org/a", "label", "rdfs:label:x", "unknown:label" }) {
			try {
				ProductDefinitionProperties.getUriFromValue(invalid);
				fail(invalid);
			} catch (IllegalArgumentException expected) {
			}
		}

		// The list is split on "|". The unparseable "bad" entry is skipped rather than failing the
		// list, and the order of the others is kept.
		ProductDefinitionProperties.getInstance().setProperty("test.uris", "dcterms:title|bad|<http://example.org/b>");
		assertEquals(Arrays.asList(new Qname("dcterms", "title"), new Uri("http://example.org/b")), ProductDefinitionProperties.getUris("test.uris"));
		assertTrue(ProductDefinitionProperties.getUris("test.no.such.uris").isEmpty());
	}

	@Test
	public void missingOrMalformedNumbersAndSwitchesTakeTheirDefault() {
		ProductDefinitionProperties properties = ProductDefinitionProperties.getInstance();
		// The key is the given prefix followed by ".storage.cache.max.size". A missing key gives
		// 10000, and so does a non-number.
		assertEquals(10000, ProductDefinitionProperties.getStorageCacheMaxSize("test.missing"));
		properties.setProperty("test.malformed.storage.cache.max.size", "ten");
		assertEquals(10000, ProductDefinitionProperties.getStorageCacheMaxSize("test.malformed"));
		properties.setProperty("test.set.storage.cache.max.size", "25");
		assertEquals(25, ProductDefinitionProperties.getStorageCacheMaxSize("test.set"));
		// A number too large to parse counts as malformed and gives the default of 1800.
		properties.setProperty("test.malformed.storage.cache.expiration.seconds", "99999999999999999999");
		assertEquals(1800, ProductDefinitionProperties.getStorageCacheExpirySeconds("test.malformed"));

		// The switch is on when its key is missing.
		assertTrue(ProductDefinitionProperties.isStorageCacheEnabled("test.missing"));
		properties.setProperty("test.upper.storage.cache.enabled", "TRUE");
		assertTrue(ProductDefinitionProperties.isStorageCacheEnabled("test.upper"));
		properties.setProperty("test.other.storage.cache.enabled", "yes");
		// "true" is matched regardless of case, and any other word, even "yes", turns the switch
		// off.
		assertFalse(ProductDefinitionProperties.isStorageCacheEnabled("test.other"));

		// An unknown message key comes back wrapped in exclamation marks rather than failing.
		assertEquals("!test.no.such.key!", ProductDefinitionProperties.getPropertyForClientLocale("test.no.such.key"));
	}
}
