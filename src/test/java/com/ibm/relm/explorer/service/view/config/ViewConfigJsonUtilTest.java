/*
 * Turns a view's JSON into the XML document the store saves, and back again, through
 * ViewConfigJsonUtil and ViewConfig, then checks what survives. VIEW fills in the name,
 * parameters, query templates, layout, resource and component info, connection links and
 * background shape. It puts XML-special characters in the name, the SPARQL and the layout. toXml
 * wraps the generated document in a ViewConfig, whose getJsonString gives the JSON back.
 */
package com.ibm.relm.explorer.service.view.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.jfs.app.xml.util.XmlDocument;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.StringReader;

import org.junit.Test;

public class ViewConfigJsonUtilTest {

	private static final String VIEW = "{\"diagramId\":\"v1\",\"diagramName\":\"Release <plan> & more\",\"shared\":false,\"parentUUID\":\"p-1\","
			+ "\"description\":\"Plan\",\"ownedBy\":\"http://example.org/users/alice\",\"nodeLock\":true,"
			+ "\"params\":{\"release\":{\"value\":\"R1\",\"description\":\"Release\",\"type\":\"string\",\"mandatory\":true}},"
			+ "\"queryTemplates\":[{\"id\":\"q1\",\"params\":{\"limit\":{\"value\":\"5\",\"description\":\"Limit\",\"type\":\"\"}},"
			+ "\"sparql\":\"SELECT * WHERE { ?s ?p ?o FILTER(?o < 5 && ?o > 1) }\"}],"
			+ "\"layout\":\"<layout xmlns='http://relm.ibm.com/view/0.9/' kind='grid'><cell x='1'/></layout>\","
			+ "\"resourceInfo\":[{\"id\":\"product\",\"name\":\"Product\",\"targetProps\":[[{\"name\":\"type\",\"value\":\"A\"},{\"name\":\"scope\",\"value\":\"B\"}],"
			+ "[{\"name\":\"type\",\"value\":\"C\"}]],\"hoverProps\":[{\"name\":\"title\"}],\"actions\":[{\"label\":\"Open\"}],\"hidePredefinedActions\":\"true\","
			+ "\"statusLinks\":[{\"href\":\"s\"}],\"component\":{\"type\":\"productNode\",\"params\":{\"color\":{\"value\":\"red\",\"description\":\"Color\"}}}}],"
			+ "\"componentInfo\":{\"items\":[{\"type\":\"productNode\"}]},"
			+ "\"connectionLinks\":[{\"label\":\"uses\",\"visible\":true,\"empty\":\"\",\"targetProps\":[[{\"name\":\"type\",\"value\":\"L\"}]]}],"
			+ "\"backgroundshape\":\"circle\"}";

	private static ViewConfig toXml(String json) throws Exception {
		JSONObject view = JSONObject.parse(new StringReader(json));
		// Only the XML document is passed to ViewConfig; the other constructor arguments are null.
		return new ViewConfig(null, null, new XmlDocument(ViewConfigJsonUtil.getXmlDocumentFromJsonString(view, null)), null);
	}

	private static JSONObject first(Object array) {
		// Throws if the value is not an array whose first element is a JSONObject.
		return (JSONObject) ((JSONArray) array).get(0);
	}

	@Test
	public void aViewSurvivesTheTripThroughItsXmlForm() throws Exception {
		ViewConfig config = toXml(VIEW);
		JSONObject json = JSONObject.parse(new StringReader(config.getJsonString()));

		assertEquals("v1", config.getId());
		// The <, > and & in the name come back as typed, so escaping them for XML is undone when
		// the view is read.
		assertEquals("Release <plan> & more", json.get("diagramName"));
		assertEquals(false, json.get("shared"));
		assertEquals(true, json.get("nodeLock"));
		assertEquals("p-1", json.get("parentUUID"));
		JSONObject release = (JSONObject) ((JSONObject) json.get("params")).get("release");
		assertEquals("R1", release.get("value"));
		assertEquals(true, release.get("mandatory"));

		JSONObject template = first(json.get("queryTemplates"));
		assertEquals("q1", template.get("id"));
		assertEquals("SELECT * WHERE { ?s ?p ?o FILTER(?o < 5 && ?o > 1) }", template.get("sparql"));
		// A parameter sent without mandatory reads back as false, while the view parameter keeps
		// its true.
		assertEquals(false, ((JSONObject) ((JSONObject) template.get("params")).get("limit")).get("mandatory"));
		String layout = (String) json.get("layout");
		// The layout is stored as XML rather than as text, so it returns re-serialised with
		// double-quoted attributes.
		assertTrue(layout, layout.contains("kind=\"grid\"") && layout.contains("<cell x=\"1\"/>"));

		JSONObject resource = first(json.get("resourceInfo"));
		JSONArray targets = (JSONArray) resource.get("targetProps");
		assertEquals(2, ((JSONArray) targets.get(0)).size());
		assertEquals("C", first(targets.get(1)).get("value"));
		assertEquals("title", first(resource.get("hoverProps")).get("name"));
		// hidePredefinedActions stays the string true, as it was sent.
		assertEquals("true", resource.get("hidePredefinedActions"));
		assertEquals("red", ((JSONObject) ((JSONObject) ((JSONObject) resource.get("component")).get("params")).get("color")).get("value"));
		// componentInfo is sent as an object with an items array and comes back as an array of
		// those items.
		assertEquals("productNode", first(json.get("componentInfo")).get("type"));

		JSONObject link = first(json.get("connectionLinks"));
		assertEquals("uses", link.get("label"));
		// visible was sent as a boolean but returns as the string true, and the attribute with an
		// empty value is dropped.
		assertEquals("true", link.get("visible"));
		assertFalse(link.containsKey("empty"));
		assertEquals("L", first(((JSONArray) link.get("targetProps")).get(0)).get("value"));
		assertEquals("circle", json.get("backgroundshape"));
	}

	@Test
	public void aLayoutThatIsNoXmlRefusesTheSave() throws Exception {
		try {
			// Without its closing tag the layout is not well-formed XML, so the conversion must
			// throw RelmConfigSaveException. fail reports a conversion that succeeds.
			toXml(VIEW.replace("<cell x='1'/></layout>", "<cell x='1'>"));
			fail("saved");
		} catch (RelmConfigSaveException expected) {
		}
	}
}
