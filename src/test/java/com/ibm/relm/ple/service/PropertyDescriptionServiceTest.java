/*
 * Reads property descriptions at their property URI: plain text answers the label, and Turtle
 * answers an RDF schema label triple with the same text.
 */
package com.ibm.relm.ple.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class PropertyDescriptionServiceTest {

	@Test
	public void describesPropertyAtItsPredicateUri() throws Exception {
		BrowserSession admin = new BrowserSession("admin");

		// The same path is fetched twice, and the Accept type alone picks plain text or Turtle.
		Answer text = admin.get("property/_Wheel+Size_", "text/plain");
		Answer turtle = admin.get("property/_Wheel+Size_", "text/turtle");

		assertEquals(text.body, 200, text.status);
		assertEquals("Wheel Size", text.body);
		assertTrue(turtle.body, turtle.body.contains("<http://www.w3.org/2000/01/rdf-schema#label>"));
		assertTrue(turtle.body, turtle.body.contains("\"Wheel Size\""));
	}

	@Test
	public void describesAPropertyThatIsNotGeneratedByItsName() throws Exception {
		// Here the label Gauge differs in case from the path segment gauge, so the answer is not
		// the segment itself.
		Answer text = new BrowserSession("alice").get("property/gauge", "text/plain");

		assertEquals(text.body, 200, text.status);
		assertEquals("Gauge", text.body);
	}
}
