/*
 * Links an artifact to a child item twice: first with a private baseline, then with
 * replacePrivateBaseline for the same artifact. With includeLinks, the resource details must then
 * show one link carrying the second baseline, so the second post changed the link rather than
 * adding another.
 */
package com.ibm.relm.ple.service;

import static org.junit.Assert.assertEquals;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class LinkServiceTest {

	@Test
	public void linksArtifactAndReplacesItsPrivateBaseline() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Tractor");
		Products.createItem(admin, product, "Engine", "[]");
		JSONObject engine = Sites.child(Products.tree(admin, product), "Engine");
		String module = "http://localhost/doors/resources/module1";

		// The site is built from the live Engine tree node.
		Answer linked = admin.form("POST", "ple/links", "toSite", Sites.of(engine), "artifactUri", module, "artifactTitle", "Engine module",
				"privateBaseline", "http://localhost/doors/baselines/1");
		Answer replaced = admin.form("POST", "ple/links", "toSite", Sites.of(engine), "artifactUri", module, "artifactTitle", "Engine module",
				"replacePrivateBaseline", "http://localhost/doors/baselines/2");

		assertEquals(linked.body, 200, linked.status);
		assertEquals(replaced.body, 200, replaced.status);
		// includeLinks=true makes the links appear as children of the version's details.
		JSONArray links = (JSONArray) Products.json(admin.get("ple/get_resource_version?includeLinks=true&itemVersionUri=" + engine.get("uri"), null)).get("children");
		// Only one link, although two posts were made for the same artifact.
		assertEquals(1, links.size());
		JSONObject link = (JSONObject) links.get(0);
		assertEquals("Engine module", link.get("name"));
		assertEquals("http://localhost/doors/baselines/2", link.get("privateBaseline"));
	}
}
