/*
 * Checks, against a running host, how RHStorageAreaManager declares storage areas registered after
 * its initialization. The declaration helper fetches an area's RDF/XML description from the
 * storage service as admin and flattens it to predicate local name -> object text;
 * HostStorageAreaRegistrationTest uses it too. The test registers a public area twice and a
 * private area once, initializes again, and reads both declarations back.
 */
package com.ibm.xtools.impactanalysis.common.frontservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.xtools.impactanalysis.hostintegration.IndexerKind;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class RHStorageAreaManagerTest {

	/** The declaration of the storage area as the storage service holds it: property name -> value. */
	public static Map<String, String> declaration(String storageAreaId) throws Exception {
		// The id is appended to the storage service URL as given, so callers pass the prefixed id
		// for public areas.
		String uri = RunningHost.host().getJtsUrl() + "/storage/" + storageAreaId;
		Answer answer = RunningHost.send(new HttpGet(uri), "admin", "admin");
		assertEquals(uri + " " + answer.body, 200, answer.status);
		// The request URI is the base for relative references in the RDF/XML.
		Model model = ModelFactory.createDefaultModel().read(new StringReader(answer.body), uri, "RDF/XML");
		Map<String, String> declaration = new HashMap<String, String>();
		for (Statement statement : model.listStatements().toList()) {
			// Keyed by local name only, so predicates with the same local name in different
			// namespaces overwrite each other and the last one listed wins.
			declaration.put(statement.getPredicate().getLocalName(), statement.getObject().toString());
		}
		return declaration;
	}

	@Test
	public void areasRegisteredAfterInitializationAreCreatedAsFirstRegisteredPrivateOnesWithoutFrontSide() throws Exception {
		RunningHost.host();
		RHStorageAreaManager.enableInitialize();
		// Initialize is called twice before any registration, and the second call must still
		// return a non-null result.
		RHStorageAreaManager.initialize();
		assertNotNull(RHStorageAreaManager.initialize());
		// A random eight-character suffix keeps these ids from clashing with areas left on the
		// host by other runs.
		String publicArea = "rhpublic" + UUID.randomUUID().toString().substring(0, 8);
		String privateArea = "rhprivate" + UUID.randomUUID().toString().substring(0, 8);

		RHStorageAreaManager.registerPublicStorageArea("First label", publicArea, false, IndexerKind.text);
		// A second registration under the same id: the assertions below show the first one's
		// label, indexer and history flag (false, stored as "none") are kept.
		RHStorageAreaManager.registerPublicStorageArea("Second label", publicArea, true, IndexerKind.rdf);
		// The flag true is stored as historyMode "single".
		RHStorageAreaManager.registerPrivateStorageArea("Private label", privateArea, true, IndexerKind.none);
		RHStorageAreaManager.initialize();

		// The public area is stored under the com.ibm.relm. prefix, the private one under its bare
		// id.
		Map<String, String> shared = declaration("com.ibm.relm." + publicArea);
		assertEquals("First label", shared.get("label"));
		assertEquals("none", shared.get("historyMode"));
		assertEquals("text", shared.get("indexer"));
		// A public area's front side is the application URL followed by its id.
		assertEquals(RunningHost.host().getApplicationUrl() + "/" + publicArea, shared.get("frontsideURL"));

		Map<String, String> own = declaration(privateArea);
		assertEquals("Private label", own.get("label"));
		assertEquals("single", own.get("historyMode"));
		assertEquals("none", own.get("indexer"));
		// The whole declaration is the failure message if a frontsideURL appears.
		assertFalse(own.toString(), own.containsKey("frontsideURL"));
	}
}
