/*
 * Checks how PostProcessor reads #!Label and #!Format comment lines from SPARQL text, and how
 * format applies a format string to one result row. ROW holds a URI, two literals and an xsd
 * dateTime literal, and the format helper runs a format over it with all four variables.
 */
package com.ibm.relm.explorer.service.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;

public class PostProcessorTest {

	private static final String ROW = "{\"s\":{\"type\":\"uri\",\"value\":\"http://example.org/items/42\"},"
			+ "\"t\":{\"type\":\"literal\",\"value\":\"T\"},\"title\":{\"type\":\"literal\",\"value\":\"Pump\"},"
			+ "\"when\":{\"type\":\"literal\",\"datatype\":\"http://www.w3.org/2001/XMLSchema#dateTime\",\"value\":\"2014-05-21T13:45:10Z\"}}";

	private static JSONObject format(String format) throws Exception {
		JSONArray vars = JSONArray.parse(new StringReader("[\"s\",\"t\",\"title\",\"when\"]"));
		return PostProcessor.format(format, vars, JSONObject.parse(new StringReader(ROW)));
	}

	@Test
	public void formatsAndLabelsAreReadFromTheirCommentLinesInOrder() {
		// Leading spaces before #!Format are allowed, but a space between # and ! is not. Lines
		// after the SELECT still count, in the order they appear.
		String sparql = "#!Label Name\n  #!Format ?{title}\nSELECT * WHERE { ?s ?p ?o }\n# !Format ignored\n#!Format ?{s:uri:tail}\n#!Label Item";

		assertEquals(Arrays.asList("?{title}", "?{s:uri:tail}"), PostProcessor.getFormats(sparql));
		assertEquals(Arrays.asList("Name", "Item"), PostProcessor.getLabels(sparql));
	}

	@Test
	public void aSingleFormatLabelsTheBindingItself() throws Exception {
		JSONObject row = JSONObject.parse(new StringReader(ROW));
		JSONArray vars = JSONArray.parse(new StringReader("[\"s\",\"t\",\"title\",\"when\"]"));
		// A format that is a single ?{var}, even padded with spaces, returns the row's own binding
		// object.
		assertSame(row.get("title"), PostProcessor.format(" ?{title} ", vars, row));

		// uri:tail gives the last path segment and uri:full gives the whole URI. link: builds its
		// label from ?var text and sets isLink, and format: applies a printf-style pattern, where
		// %tY gives the year.
		assertEquals("42", format("?{s:uri:tail}").get("label"));
		assertEquals("http://example.org/items/42", format("?{s:uri:full}").get("label"));
		JSONObject link = format("?{s:link:?title (?t)}");
		assertEquals("Pump (T)", link.get("label"));
		assertEquals(true, link.get("isLink"));
		assertEquals("2014", format("?{when:format:%tY}").get("label"));
	}

	@Test
	public void mixedTextReplacesEachVariableLinksUrisAndDropsUnknownOnes() throws Exception {
		JSONObject text = format("?{t}: ?{title} at ?{s}?{unknown}");

		assertEquals("relm:formatted-text", text.get("type"));
		// Each ?{var} is replaced by its value, and the URI becomes an anchor. ?{unknown}
		// disappears.
		assertEquals("T: Pump at <a href='http://example.org/items/42'>http://example.org/items/42</a>", text.get("value"));
	}
}
