/*
 * Tests two static steps of the SPARQL service's parameter handling. extractQueryParamValues turns
 * a map of {type, value} parameter objects into template values whose class depends on the type,
 * and it refuses an unknown type. replaceQueryParameters renders a $name$ template with such
 * values. The helpers build the parameter objects and the string maps the service reads.
 */
package com.ibm.relm.lqe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.relm.lqe.stringtemplate.XsdDateTime;
import com.ibm.relm.lqe.stringtemplate.datatypes.STUser;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class LqeSparqlServiceParametersTest {

	private static HashMap<String, Object> parameter(String type, Object value) {
		HashMap<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("type", type);
		parameter.put("value", value);
		return parameter;
	}

	private static HashMap<String, String> map(String... keysAndValues) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			// Keys and values alternate, so an odd number of arguments makes the last key read
			// past the array and throw.
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	@Test
	public void parameterValuesAreBuiltByTheirTypeAndAnUnknownTypeIsRefused() {
		HashMap<String, Object> system = new HashMap<String, Object>();
		system.put("limit", parameter("number", "3"));
		HashMap<String, Object> json = new HashMap<String, Object>();
		json.put("since", parameter("date", "2020-06-15T10:00:00Z"));
		// The enum has an empty substitution, and its value renders as its uri.
		json.put("state", parameter("enum", map("label", "Open", "substitution", "", "uri", "http://example.org/open")));
		// The mbox holds a space and an @, which come back form-encoded as + and %40.
		json.put("owner", parameter("user", map("uri", "http://example.org/alice", "mboxUri", "mailto:a b@example.org")));
		// A system parameter wraps a nested map of parameters that is unpacked to their raw
		// values, so limit comes back as the string 3.
		json.put("system", parameter("system", system));

		Map<String, Object> values = LqeSparqlService.extractQueryParamValues(json);
		// A date parameter becomes an XsdDateTime whose default rendering is the date form.
		assertEquals(XsdDateTime.XsdDateTimeFormats.DATE, ((XsdDateTime) values.get("since")).getDefaultRendering());
		assertEquals("http://example.org/open", values.get("state").toString());
		assertEquals("mailto:a+b%40example.org", ((STUser) values.get("owner")).getEncodedMboxUri());
		assertEquals("3", ((Map<?, ?>) values.get("system")).get("limit"));

		// One parameter of an unknown type makes the whole extraction fail, and the message names
		// both the parameter and its type.
		json.put("colour", parameter("colour", "red"));
		try {
			LqeSparqlService.extractQueryParamValues(json);
			fail("a parameter of unknown type was accepted");
		} catch (IllegalArgumentException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("\"colour\": colour"));
		}
	}

	@Test
	public void theQueryTemplateRendersDatesInTheirXsdFormsAndObjectParametersOnce() {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("limit", "10");
		// Built with dateTime as its default, so a bare $since$ renders the full timestamp. The
		// format options give the xsd:date form with a trailing Z and, with yyyy, just the year.
		values.put("since", new XsdDateTime("2020-06-15T10:00:00Z", "dateTime"));
		STUser owner = new STUser(map("uri", "http://example.org/alice", "name", "Alice"));
		// The same user object stands under two keys: owner.name renders its name and owner.uri
		// renders its uri.
		values.put("owner.name", owner);
		values.put("owner.uri", owner);

		// In both cases here the rendered text begins with a newline before the template's own
		// content.
		assertEquals("\n10 2020-06-15T10:00:00Z 2020-06-15Z 2020 Alice <http://example.org/alice>", LqeSparqlService.replaceQueryParameters(
				"$limit$ $since$ $since; format=\"xsd:date\"$ $since; format=\"yyyy\"$ $owner.name$ <$owner.uri$>", values));
		// With a null map of values, the template comes back unchanged apart from that leading
		// newline.
		assertEquals("\nSELECT * {}", LqeSparqlService.replaceQueryParameters("SELECT * {}", null));
	}
}
