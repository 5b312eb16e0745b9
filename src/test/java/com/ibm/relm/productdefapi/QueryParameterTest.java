/*
 * Puts variableName, class and type on one anonymous Jena node in the pd extensions namespace and
 * checks that QueryParameter reads each back, with the class as an enum constant.
 */
package com.ibm.relm.productdefapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;

import org.junit.Test;

/** How a saved query's parameters are read from its RDF. */
public class QueryParameterTest {

	@Test
	public void aParameterIsReadFromTheExtensionNamespace() throws Exception {
		String extensions = "http://jazz.net/ns/pd/extensions#";
		Model model = ModelFactory.createDefaultModel();
		// A blank node is enough, because QueryParameter is given the model and the node directly.
		Resource node = model.createResource();
		node.addProperty(model.createProperty(extensions, "variableName"), "owner");
		node.addProperty(model.createProperty(extensions, "class"), "SYSTEM");
		node.addProperty(model.createProperty(extensions, "type"), "uri");

		QueryParameter parameter = new QueryParameter(model, node);
		assertEquals("owner", parameter.getVariableName());
		assertEquals(QueryParameter.ParameterClass.SYSTEM, parameter.getParameterClass());
		assertEquals("uri", parameter.getType());
		// No label property was added, so the label is null.
		assertNull(parameter.getLabel());
	}
}
