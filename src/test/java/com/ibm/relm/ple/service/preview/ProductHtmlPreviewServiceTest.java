/*
 * Checks that a product's HTML preview shows a link whose target has no compact rendering as the
 * generic hyperlink icon followed by the link's title.
 */
package com.ibm.relm.ple.service.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.relm.ple.service.Products;
import com.ibm.team.json.JSONObject;

import java.net.URLEncoder;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class ProductHtmlPreviewServiceTest {

	@Test
	public void linkWithoutCompactRenderingShowsTheGenericIcon() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Glider");
		JSONObject site = new JSONObject();
		site.put("configVersionUri", Products.resource(product));
		// The link is created from the product's site with only a target URI and a title.
		admin.form("POST", "ple/links", "toSite", site.toString(), "artifactUri", "http://localhost/rm/resources/" + product, "artifactTitle", "Wing span");

		// The configuration URI is URL-encoded because it travels as a query parameter.
		Answer preview = admin.get("ple/preview.html?configVersionUri=" + URLEncoder.encode(Products.resource(product), "UTF-8"), null);

		assertEquals(preview.body, 200, preview.status);
		assertTrue(preview.body, preview.body.contains("/ui/images/hyperlink_co.gif\">Wing span</a>"));
	}
}
