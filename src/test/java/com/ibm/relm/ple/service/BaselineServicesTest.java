/*
 * Tests baselines of a product: creating one from a checked-in product, patching it, checking in
 * changeable members during creation, and refusing while a changeable member remains. Each test
 * builds a product with one item and prepares that item by checking it in or out. It then calls
 * create_baseline with the product's resource and a name, and reads the baseline's tree by the
 * returned pathSegment.
 */
package com.ibm.relm.ple.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.json.JSONObject;

import java.util.Arrays;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class BaselineServicesTest {

	@Test
	public void baselinesCheckedInProductAndPatchesTheBaseline() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Glider");
		Products.createItem(admin, product, "Wing", "[]");
		JSONObject wing = Sites.child(Products.tree(admin, product), "Wing");
		// Wing is checked in within the product's context before the baseline is made, so the
		// baseline takes a fixed version.
		admin.form("POST", "ple/check_in", "itemVersionUri", (String) wing.get("uri"), "contextConfigVersionUri", Products.resource(product),
				"contextPartUri", (String) wing.get("contextPartUri"));

		Answer created = admin.form("POST", "ple/create_baseline", "configVersionUri", Products.resource(product), "baselineName", "Release 1");
		String baselineId = (String) Products.json(created).get("pathSegment");
		// The patch is made from the baseline's top site, and its single dimension becomes the
		// branch name Patch=P1.
		Answer patched = admin.form("POST", "ple/patch_baseline", "site", Sites.top(baselineId), "title", "Glider patch",
				"dimensions", "[{\"name\":\"Patch\",\"value\":\"P1\"}]");

		assertEquals(created.body, 200, created.status);
		JSONObject baseline = Products.tree(admin, baselineId);
		assertEquals("Release 1", baseline.get("baselineName"));
		// The baseline itself cannot be changed, unlike the patch made from it.
		assertEquals(Boolean.TRUE, baseline.get("isImmutable"));
		assertEquals(Arrays.<Object> asList("Wing"), Sites.names(baseline));
		assertEquals(patched.body, 200, patched.status);
		JSONObject patch = Products.tree(admin, (String) Products.json(patched).get("pathSegment"));
		assertEquals("Glider patch", patch.get("name"));
		assertEquals(Boolean.TRUE, patch.get("isPatch"));
		assertEquals(Boolean.FALSE, patch.get("isImmutable"));
		assertEquals("Patch=P1", patch.get("branchName"));
		assertEquals(Arrays.<Object> asList("Wing"), Sites.names(patch));
	}

	@Test
	public void baselineChecksInTheChangeableMembers() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Sailplane");
		Products.createItem(admin, product, "Rudder", "[]");
		JSONObject rudder = Sites.child(Products.tree(admin, product), "Rudder");
		// The same context pairs serve both as the check_out arguments and as the whole pin form.
		String[] context = { "contextConfigVersionUri", Products.resource(product), "contextPartUri", (String) rudder.get("contextPartUri") };
		admin.form("POST", "ple/check_in", "itemVersionUri", (String) rudder.get("uri"));
		// Checking out after the check-in leaves Rudder at a changeable version 2, which is then
		// pinned in the product's context.
		admin.form("POST", "ple/check_out", "itemVersionUri", (String) rudder.get("uri"), context[0], context[1], context[2], context[3]);
		admin.form("POST", "ple/pin", context);

		Answer created = admin.form("POST", "ple/create_baseline", "configVersionUri", Products.resource(product), "baselineName", "Release 2");

		assertEquals(created.body, 200, created.status);
		JSONObject member = Sites.child(Products.tree(admin, (String) Products.json(created).get("pathSegment")), "Rudder");
		// The baseline holds Rudder at version 2, now immutable, so the changeable pinned member
		// was checked in when the baseline was made.
		assertEquals("2", member.get("version"));
		assertEquals(Boolean.TRUE, member.get("isImmutable"));
	}

	@Test
	public void noBaselineWhileAChangeableProductFollowsItsBranch() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = Products.create(admin, "Kite");
		Products.createItem(admin, product, "Tail", "[]");

		// Tail was never checked in and can still be changed, so the service refuses with 409 and
		// a JSON summary naming the member that blocks it.
		Answer answer = admin.form("POST", "ple/create_baseline", "configVersionUri", Products.resource(product), "baselineName", "Release 1");

		assertEquals(answer.body, 409, answer.status);
		assertTrue(answer.body, ((String) Products.json(answer).get("summary")).contains("the product Tail is pinned while it can still be changed"));
	}
}
