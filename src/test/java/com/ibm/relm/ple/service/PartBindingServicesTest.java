/*
 * Each instance builds product Harvester with child Plough and checks Plough in. The tests then
 * change which version or branch the product uses at Plough's part: switching branch, choosing an
 * older version, swapping a snapshot, and pinning. Most changes go through post(), which adds the
 * product and part context and requires status 200. The Plough node is read again after each
 * change, because its URI and flags change.
 */
package com.ibm.relm.ple.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

/** Which branch or version a part of a configuration uses: switched, pinned and unpinned. */
public class PartBindingServicesTest {

	private final BrowserSession admin;
	private final String product;

	/**
	 * The check-in gives each test a checked-in first version of Plough. The later check-out and
	 * branch calls build on it.
	 */
	public PartBindingServicesTest() throws Exception {
		admin = new BrowserSession("admin");
		product = Products.create(admin, "Harvester");
		Products.createItem(admin, product, "Plough", "[]");
		post("ple/check_in", "itemVersionUri", uri(plough()));
	}

	/** The Plough node of the product tree. */
	private JSONObject plough() throws Exception {
		// Reads the product tree afresh each time, so callers see Plough as it is after the last
		// change.
		return Sites.child(Products.tree(admin, product), "Plough");
	}

	/** Posts the form in the context of the Plough part. */
	private Answer post(String path, String... namesAndValues) throws Exception {
		JSONObject plough = plough();
		// The form holds the four context entries first, then the caller's name and value pairs.
		// For example, post(p, "itemVersionUri", u) sends contextConfigVersionUri, the product
		// URI, contextPartUri, the part URI, itemVersionUri and u. The caller must pass names and
		// values in pairs.
		String[] form = new String[namesAndValues.length + 4];
		System.arraycopy(namesAndValues, 0, form, 4, namesAndValues.length);
		form[0] = "contextConfigVersionUri";
		form[1] = Products.resource(product);
		form[2] = "contextPartUri";
		form[3] = (String) plough.get("contextPartUri");
		Answer answer = admin.form("POST", path, form);
		// Asserting here makes a test fail at the post that went wrong, with the reply body as the
		// message.
		assertEquals(answer.body, 200, answer.status);
		return answer;
	}

	/**
	 * Reads "uri" from a tree node or a listed entry. It takes Object so array entries need no
	 * cast at the call site.
	 */
	private static String uri(Object item) {
		return (String) ((JSONObject) item).get("uri");
	}

	@Test
	public void replaceBranchListsTheTipsAndSwitchesThePartToTheChosenBranch() throws Exception {
		JSONObject first = plough();
		// Branching on Soil=Clay puts the part on a new branch, so Plough read again is the clay
		// version.
		post("ple/branch", "itemVersionUri", uri(first), "dimensions", "[{\"name\":\"Soil\",\"value\":\"Clay\"}]");
		JSONObject clay = plough();

		// Two tips, one per branch. They are compared as sets because their order is not fixed by
		// the test.
		JSONArray tips = Products.jsonArray(admin.get("ple/replace_branch?itemVersionUri=" + uri(clay), null));
		// Switching to the first version's branch brings the part back to that version.
		post("ple/replace_branch", "branchUri", (String) first.get("branchUri"));

		assertEquals(2, tips.size());
		assertEquals(new HashSet<String>(Arrays.asList(uri(first), uri(clay))), new HashSet<String>(Arrays.asList(uri(tips.get(0)), uri(tips.get(1)))));
		assertEquals(uri(first), uri(plough()));
	}

	@Test
	public void replaceVersionListsNewestFirstAndPinsTheChosenVersion() throws Exception {
		JSONObject first = plough();
		// Check-out makes a second version, and the part now uses it.
		post("ple/check_out", "itemVersionUri", uri(first));
		JSONObject second = plough();

		// Newest first: the second version, then the first.
		JSONArray versions = Products.jsonArray(admin.get("ple/replace_version?contextPartUri=" + second.get("contextPartUri"), null));
		Answer replaced = post("ple/replace_version", "newItemVersionUri", uri(first));

		assertEquals(uri(second), uri(versions.get(0)));
		assertEquals(uri(first), uri(versions.get(1)));
		// The reply is an empty JSON object. Choosing the older version pins the part to it.
		assertEquals("{}", replaced.body.trim());
		assertEquals(uri(first), uri(plough()));
		assertEquals("versionPinned", plough().get("pinnedMode"));
	}

	@Test
	public void useSnapshotSwapsTheVersionUsedAtThePart() throws Exception {
		JSONObject first = plough();
		post("ple/check_out", "itemVersionUri", uri(first));
		JSONObject second = plough();

		// Snapshots of the branch, newest first.
		JSONArray snapshots = Products.jsonArray(admin.get("ple/use_snapshot?branchUri=" + URLEncoder.encode((String) first.get("branchUri"), "UTF-8"), null));
		// This call goes around post(), because the service takes the parent version and part URI
		// under its own names rather than the context fields.
		Answer swapped = admin.form("POST", "ple/use_snapshot", "oldItemVersionUri", uri(second), "newItemVersionUri", uri(first),
				"parentVersionUri", Products.resource(product), "partUri", (String) second.get("contextPartUri"));

		assertEquals(uri(second), uri(snapshots.get(0)));
		assertEquals(uri(first), uri(snapshots.get(1)));
		assertEquals(second.get("contextPartUri"), Products.json(swapped).get("partUri"));
		assertEquals(uri(first), uri(plough()));
	}

	@Test
	public void pinHoldsAVersionOrFollowsTheBranchTipAndUnpinReleases() throws Exception {
		JSONObject first = plough();
		post("ple/check_out", "itemVersionUri", uri(first));
		String tip = uri(plough());

		// Pinning by item version holds the part at the first version.
		post("ple/pin", "itemVersionUri", uri(first));
		JSONObject pinned = plough();
		// Pinning by branch follows the branch tip, so the part uses the checked-out version
		// again.
		post("ple/pin", "branchUri", (String) first.get("branchUri"));
		JSONObject branchPinned = plough();
		// Pinning with neither a version nor a branch releases the pin, so pinnedMode disappears
		// from the node.
		post("ple/pin");

		assertEquals("versionPinned", pinned.get("pinnedMode"));
		assertEquals(uri(first), uri(pinned));
		assertEquals("branchPinned", branchPinned.get("pinnedMode"));
		assertEquals(tip, uri(branchPinned));
		// The tip differs from the first version, so the two pin modes really lead to different
		// versions.
		assertNotEquals(tip, uri(first));
		assertFalse(plough().containsKey("pinnedMode"));
	}
}
