/*
 * Calls CSVUtils.generateCSV directly, both on SPARQL JSON results and on a result matrix, and
 * compares the exact CSV text it returns. The results helper wraps a variable list and binding
 * objects into the head/results layout that the generator reads.
 */
package com.ibm.relm.explorer.service.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.json.JSONObject;

import java.io.StringReader;
import java.util.Locale;

import org.junit.Test;

public class CSVUtilsTest {

	private static JSONObject results(String vars, String bindings) throws Exception {
		return JSONObject.parse(new StringReader("{\"head\":{\"vars\":[" + vars + "]},\"results\":{\"bindings\":[" + bindings + "]}}"));
	}

	@Test
	public void cellsAreQuotedWithInnerQuotesDoubledLabelsFirstAndUnboundCellsEmpty() throws Exception {
		JSONObject json = results("\"item\",\"note\",\"owner\"",
				"{\"item\":{\"type\":\"uri\",\"value\":\"http://example.org/1\",\"label\":\"First item\"},\"note\":{\"type\":\"literal\",\"value\":\"say \\\"hi\\\"\"}}");

		// Every cell is quoted and inner quotes are doubled. The item cell shows its label rather
		// than its URI, and owner, unbound in the row, leaves an empty field after the last comma.
		assertEquals("\"item\",\"note\",\"owner\"\n\"First item\",\"say \"\"hi\"\"\",\n", CSVUtils.generateCSV(json, "ISO8601", Locale.US));
	}

	@Test
	public void dateTimesAreShownInTheClientsZoneUnlessISO8601IsAsked() throws Exception {
		String dateTime = "{\"type\":\"literal\",\"datatype\":\"http://www.w3.org/2001/XMLSchema#dateTime\",\"value\":\"2014-05-21T13:45:10Z\"}";
		String typed = "{\"type\":\"http://www.w3.org/2001/XMLSchema#dateTime\",\"value\":\"2014-05-21T13:45:10Z\"}";
		String notADate = "{\"type\":\"literal\",\"datatype\":\"http://www.w3.org/2001/XMLSchema#dateTime\",\"value\":\"soon\"}";
		JSONObject json = results("\"d\",\"t\",\"n\"", "{\"d\":" + dateTime + ",\"t\":" + typed + ",\"n\":" + notADate + "}");

		assertTrue(CSVUtils.generateCSV(json, "ISO8601", Locale.US).endsWith("\"2014-05-21T13:45:10Z\",\"2014-05-21T13:45:10Z\",\"soon\"\n"));
		String utc = CSVUtils.generateCSV(json, "UTC", Locale.US).split("\n")[1];
		String berlin = CSVUtils.generateCSV(json, "Europe/Berlin", Locale.US).split("\n")[1];
		// 13:45:10Z is 1:45:10 PM in UTC for both dateTime forms, while soon stays as it is. The
		// pattern allows an optional comma and any non-word character before PM.
		assertTrue(utc, utc.matches("\"May 21, 2014,? 1:45:10\\WPM\",\"May 21, 2014,? 1:45:10\\WPM\",\"soon\""));
		// In Berlin the same instant is two hours ahead, which gives 3:45:10.
		assertTrue(berlin, berlin.startsWith("\"May 21, 2014") && berlin.contains("3:45:10"));
	}

	@Test
	public void matrixRowsAreLedByTheirUriAndTitleAndHeadersAreShiftedToMatch() {
		String[][] matrix = { { "X", "" } };
		String[] cols = { "http://example.org/c1", "http://example.org/c2" };

		// When titles are given, two empty cells pad each header line above the row URI and title
		// columns, and a second header line holds the column titles.
		assertEquals(",,\"http://example.org/c1\",\"http://example.org/c2\"\n,,\"Column 1\",\"Column 2\"\n"
				+ "\"http://example.org/r1\",\"Row 1\",\"X\",\n",
				CSVUtils.generateCSV(matrix, cols, new String[] { "Column 1", "Column 2" }, new String[] { "http://example.org/r1" }, new String[] { "Row 1" }));
		// Without titles only the row URI column leads the rows, so the headers shift by one and
		// no title line is written.
		assertEquals(",\"http://example.org/c1\",\"http://example.org/c2\"\n\"http://example.org/r1\",\"X\",\n",
				CSVUtils.generateCSV(matrix, cols, null, new String[] { "http://example.org/r1" }, null));
	}
}
