/*
 * Checks that a product imported from its own export shows up as a recently imported baseline for
 * the importing user. The test exports through productdef/export and builds the multipart upload
 * by hand. It then polls two endpoints until both report the import.
 */
package com.ibm.relm.ple.service.imports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.relm.ple.service.Products;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

/** The configurations an import creates (one per exported product) become the importer's recently imported baselines. */
public class RecentImportsServiceTest {

	@Test
	public void anImportedProductIsARecentlyImportedBaseline() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Sledge");
		// A random lower-case suffix makes the item name unique, so finding it in the tree can
		// only come from this import.
		String runner = "Runner" + UUID.randomUUID().toString().replaceAll("[^a-z]", "");
		Products.createItem(admin, product, runner, "[]");
		HttpPost export = new HttpPost(RunningHost.url("productdef/export"));
		export.setHeader("X-ibm-rmps-internal", "true");
		export.setHeader("Accept", "application/rdf+xml");
		// The request body is the product's resource URI, and the Accept header asks for RDF/XML.
		export.setEntity(new StringEntity(Products.resource(product), StandardCharsets.UTF_8));
		// This request goes straight to the server with admin credentials, not through the browser
		// session.
		String rdf = RunningHost.send(export, "admin", "admin").body;

		String boundary = "SledgeBoundary";
		// Each part opens with -- and the boundary followed by CRLF. The text fields come first
		// and the file last, and the boundary followed by -- closes the body.
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"jazzProjectId\"\r\n\r\n" + BrowserSession.PROJECT
				+ "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"language\"\r\n\r\nRDF/XML"
				+ "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"newHierarchy\"\r\n\r\ntrue"
				+ "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"importFile\"; filename=\"sledge.rdf\"\r\nContent-Type: application/rdf+xml\r\n\r\n"
				+ rdf + "\r\n--" + boundary + "--\r\n";
		ByteArrayEntity upload = new ByteArrayEntity(body.getBytes(StandardCharsets.UTF_8));
		// The content type has to name the same boundary the body uses.
		upload.setContentType("multipart/form-data; boundary=" + boundary);
		Answer started = admin.send("POST", "ple/import", upload);
		assertEquals(started.body, 200, started.status);

		boolean recent = false;
		// Both checks are retried together up to 100 times at 100 ms intervals, since the import
		// completes after its request has been answered.
		for (int i = 0; i < 100 && !recent; i++) {
			Thread.sleep(100);
			recent = Boolean.TRUE.equals(Products.json(admin.get("ple/recent_imports", null)).get("hasRecentlyImportedBaselines"))
					&& admin.get("ple/product_tree?filter=recentlyImportedBaselines", null).body.contains("\"" + runner + "\"");
		}
		assertTrue(recent);
	}
}
