package com.ibm.relm.productdefapi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.relm.ple.service.Products;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

/** GET|HEAD productdef/resource/<id> answers in the media type the Accept header prefers, in raw form when asked. */
public class ResourceServiceAcceptTest {

	@Test
	public void aRendererAnswersOnlyARequestForContentOfItsOwnMediaType() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.resource(Products.create(admin, "Tractor"));

		// text/html gets a 307 redirect to a /web/projects/ page, with Vary: Accept marking that
		// the answer depends on that header.
		Answer html = admin.get(product, "text/html");
		assertEquals(html.body, 307, html.status);
		assertTrue(html.header("Location"), html.header("Location").contains("/web/projects/"));
		assertEquals("Accept", html.header("Vary"));

		// A HEAD with the same Accept is answered with 200 and an ETag, not with the redirect.
		HttpHead head = new HttpHead(product);
		head.setHeader("Accept", "text/html");
		Answer headers = RunningHost.send(head, "admin", "admin");
		assertEquals(200, headers.status);
		assertNotNull(headers.header("ETag"));

		Answer any = admin.get(product + "?raw=true", "*/*");
		assertEquals(any.body, 200, any.status);
		assertTrue(any.body, any.body.contains("Tractor"));

		// A media type that no renderer produces gets 406.
		Answer none = admin.get(product, "image/png");
		assertEquals(none.body, 406, none.status);
	}

	@Test
	public void theRawHeaderOverridesTheRawParameter() throws Exception {
		String product = Products.resource(Products.create(new BrowserSession("admin"), "Harvester"));

		// Headers are passed as name, value pairs. A raw header of TRUE with no parameter gives
		// the raw Turtle.
		Answer raw = ProductDefinitionRequests.send(new HttpGet(product), "admin", "Accept", "text/turtle", "raw", "TRUE");
		assertEquals(raw.body, 200, raw.status);
		assertTrue(raw.body, raw.body.contains("Harvester"));
		// The raw header false overrides ?raw=true, and the request that is no longer raw is
		// answered 403 with a message about the tracked resource set licence.
		Answer notRaw = ProductDefinitionRequests.send(new HttpGet(product + "?raw=true"), "admin", "Accept", "text/turtle",
				"raw", "false");
		assertEquals(403, notRaw.status);
		assertTrue(notRaw.body, notRaw.body.contains("no license to read the tracked resource set"));
	}
}
