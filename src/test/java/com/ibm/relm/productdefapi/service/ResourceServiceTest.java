/*
 * Checks that stored item versions are served as RDF in the requested media type, and that HEAD
 * gives the same ETag with an empty body. It also checks that the tracked resource set feed and a
 * change entry are refused, while the access-control point answers. Versions and change entries
 * are found through the query service after importing a car tree.
 */
package com.ibm.relm.productdefapi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.apache.http.client.methods.HttpHead;
import org.junit.Test;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

/** GET|HEAD productdef/resource/<id>, the tracked resource set and productdef/trsacp. */
public class ResourceServiceTest {

	@Test
	public void storedItemVersionsAreServedAsRdfAndHeadAnswersTheirEtag() throws Exception {
		String suffix = ProductDefinitionRequests.newSuffix();
		ProductDefinitionRequests.importCar(suffix);
		String engine = ProductDefinitionRequests.itemVersion("engine-" + suffix);
		String wheel = ProductDefinitionRequests.itemVersion("wheel-" + suffix);
		// The URI is cut to the part from productdef/ onwards, because the request helpers join a
		// path to the host URL.
		String path = engine.substring(engine.indexOf("productdef/"));

		Answer raw = ProductDefinitionRequests.get(path + "?raw=true", "admin", "Accept", "application/rdf+xml");
		assertEquals(raw.body, 200, raw.status);
		// The RDF/XML must describe the engine through rdf:about and contain its title.
		assertTrue(raw.body, raw.body.contains("rdf:about=\"" + engine + "\"") && raw.body.contains("Engine " + suffix));
		Answer other = ProductDefinitionRequests.get(wheel.substring(wheel.indexOf("productdef/")) + "?raw=true", "admin", "Accept", "text/turtle");
		assertTrue(other.body, other.body.contains("Wheel " + suffix));

		// A HEAD with no Accept header and no raw flag answers 200 with the same ETag as the raw
		// GET, and with an empty body.
		Answer head = ProductDefinitionRequests.send(new HttpHead(RunningHost.url(path)), "admin");
		assertEquals(200, head.status);
		assertEquals(raw.header("ETag"), head.header("ETag"));
		assertEquals("", head.body);
	}

	@Test
	public void theTrackedResourceSetFeedIsRefusedWithoutLicenceButItsAccessControlPointAnswers() throws Exception {
		// The feed is refused with 403 even for the administrator, with a message about the
		// licence.
		Answer refused = ProductDefinitionRequests.get("productdef/resource/tracked_resource_set", "admin");
		assertEquals(403, refused.status);
		assertTrue(refused.body, refused.body.contains("no license to read the tracked resource set"));
		ProductDefinitionRequests.importCar(ProductDefinitionRequests.newSuffix());
		// After the import a trs:Creation change entry exists, and fetching it as a
		// non-administrator is also refused with 403.
		String change = ProductDefinitionRequests.select("SELECT ?c WHERE { ?c a <http://jazz.net/ns/trs#Creation> } LIMIT 1").get(0);
		Answer changeRefused = ProductDefinitionRequests.get(change.substring(change.indexOf("productdef/")), "alice");
		assertEquals(403, changeRefused.status);

		// The access-control point answers the body true to a non-administrator, with a
		// Cache-Control header set.
		Answer access = ProductDefinitionRequests.get("productdef/trsacp", "bob");
		assertEquals(access.body, 200, access.status);
		assertEquals("true", access.body);
		assertNotNull(access.header("Cache-Control"));
	}
}
