/*
 * Checks the compact XML preview that a product or item version sends when asked for the compact
 * media type. The tests look at the status, the content type, the resource URI in rdf:about, the
 * short title and a link to the hover preview page.
 */
package com.ibm.relm.ple.service.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.relm.ple.service.Products;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class CompactXmlRendererTest {

	/**
	 * Sent as the Accept type. The response Content-Type may add parameters after it, so only its
	 * start is compared.
	 */
	private static final String COMPACT = "application/x-oslc-compact+xml";

	@Test
	public void rendersCompactPreviewOfProduct() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Plane");

		Answer answer = admin.get(Products.resource(product), COMPACT);

		assertEquals(answer.body, 200, answer.status);
		assertTrue(answer.header("Content-Type"), answer.header("Content-Type").startsWith(COMPACT));
		assertTrue(answer.body, answer.body.contains("<oslc:Compact rdf:about=\"" + Products.resource(product) + "\">"));
		assertTrue(answer.body, answer.body.contains("<oslc:shortTitle>Plane</oslc:shortTitle>"));
		// The ampersand in the preview link appears escaped as &amp; inside the XML.
		assertTrue(answer.body, answer.body.contains("/ple/preview.html?hover=small&amp;configVersionUri="));
	}

	@Test
	public void itemVersionTitleNamesItsBranch() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Ship");
		Products.createItem(admin, product, "Hull", "[{\"name\":\"Size\",\"value\":\"Large\"}]");
		String hull = (String) ((JSONObject) ((JSONArray) Products.tree(admin, product).get("children")).get(0)).get("uri");

		Answer answer = admin.get(hull, COMPACT);

		assertEquals(answer.body, 200, answer.status);
		assertTrue(answer.body, answer.body.contains("<oslc:shortTitle>Hull</oslc:shortTitle>"));
		// The longer title is HTML escaped into the XML. It holds the name, then the branch
		// Size=Large in a span with class branch, then (1).
		assertTrue(answer.body, answer.body.contains("Hull &lt;span class=&quot;branch&quot;&gt;[Size=Large]&lt;/span&gt; (1)"));
	}
}
