/*
 * Checks the API search and tree services, which answer Turtle; the turtle helper requires status
 * 200 and parses the answer into a Jena model. A product with a per-run name is found by its name
 * with version 1 but not with version 2. Its tree holds the configuration's title, one binding and
 * the Winglet item's title.
 */
package com.ibm.relm.ple.service.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.relm.ple.service.Products;

import java.io.StringReader;
import java.util.UUID;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class ApiServiceTest {

	@Test
	public void findsConfigurationByNameAndReadsItsTree() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		// Removing everything outside a to z keeps only the hex letters of a random UUID, giving a
		// per-run name without digits or dashes.
		String name = "Hovercraft" + UUID.randomUUID().toString().replaceAll("[^a-z]", "");
		String product = Products.create(admin, name);
		Products.createItem(admin, product, "Winglet", "[]");

		Model found = turtle(admin.get("ple/api/searchConfigurations?configurationName=" + name + "&versionId=1", null));
		Model otherVersion = turtle(admin.get("ple/api/searchConfigurations?configurationName=" + name + "&versionId=2", null));
		Model tree = turtle(admin.get("ple/api/getTree?configurationUri=" + Products.resource(product), null));

		Resource configuration = found.createResource(Products.resource(product));
		assertTrue(found.contains(null, found.createProperty("http://jazz.net/ns/pd#configuration"), configuration));
		assertTrue(otherVersion.isEmpty());
		assertTrue(tree.contains(configuration, DCTerms.title));
		// Exactly one subject carries a binding, matching the single Winglet item added above.
		assertEquals(1, tree.listSubjectsWithProperty(tree.createProperty("http://jazz.net/ns/pd#binding")).toList().size());
		assertTrue(tree.listObjectsOfProperty(DCTerms.title).toList().toString().contains("Winglet"));
	}

	/**
	 * The status is checked before parsing, so a failed request shows its body instead of a Turtle
	 * parse error.
	 */
	private static Model turtle(Answer answer) {
		assertEquals(answer.body, 200, answer.status);
		return ModelFactory.createDefaultModel().read(new StringReader(answer.body), null, "TURTLE");
	}
}
