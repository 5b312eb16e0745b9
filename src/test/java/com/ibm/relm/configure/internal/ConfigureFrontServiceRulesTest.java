/*
 * Tests the configure endpoint of a running host over HTTP. Each test posts an action through run
 * as an internal admin call, and the 200 response body is a request id. log then reads back that
 * request's message log with all whitespace removed. Within each test the order matters: a log is
 * read before it is cleared, a user exists before the duplicate attempt, and process templates are
 * imported before a sample project is created.
 */
package com.ibm.relm.configure.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.junit.Test;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class ConfigureFrontServiceRulesTest {

	/**
	 * The log of an action that reported nothing once whitespace is stripped: empty warning and
	 * error arrays.
	 */
	private static final String NO_MESSAGES = "{\"warning\":[],\"error\":[]}";

	/** Runs the action as the setup wizard does; answers the request id and the Location. */
	private static Answer run(String action) throws Exception {
		// The header marks the call as product internal; the same POST without it is answered 403,
		// as ConfigureFrontServiceTest checks.
		HttpPost post = new HttpPost(RunningHost.url("configure?action=" + action));
		post.setHeader("X-ibm-rmps-internal", "true");
		Answer answer = RunningHost.send(post, "admin", "admin");
		// The response body is the assertion message, so a refused action shows why it failed.
		assertEquals(answer.body, 200, answer.status);
		return answer;
	}

	/**
	 * With clear=true the service drops the log after this read. Stripping all whitespace makes
	 * the comparisons independent of how the JSON is formatted.
	 */
	private static String log(String requestId, boolean clear) throws Exception {
		return RunningHost.get("configure?requestId=" + requestId + "&clear=" + clear, "admin", "admin").body.replaceAll("\\s", "");
	}

	@Test
	public void theLogOfAnActionStaysUntilItIsReadWithClear() throws Exception {
		// The none action is posted only to obtain a request id whose log is empty.
		String requestId = run("none").body;

		assertEquals(NO_MESSAGES, log(requestId, false));
		// The first read with clear still returns the log; only the read after it finds an empty
		// body.
		assertEquals(NO_MESSAGES, log(requestId, true));
		assertEquals("", log(requestId, true));
	}

	@Test
	public void anExistingSampleUserIsKept() throws Exception {
		run("createSampleUser&name=First%20Sample");
		// A second createSampleUser with a different name must keep the existing user. So the
		// Location still names sample_user, the log stays empty, and the user document lacks the
		// second name.
		Answer again = run("createSampleUser&name=Second%20Sample");

		assertEquals("sample_user", again.header("Location"));
		assertEquals(NO_MESSAGES, log(again.body, true));
		Answer user = RunningHost.send(new HttpGet(RunningHost.host().getJtsUrl() + "/users/sample_user"), "admin", "admin");
		assertTrue(user.body, user.body.contains("<foaf:nick>sample_user</foaf:nick>") && !user.body.contains("Second Sample"));
	}

	@Test
	public void sampleProjectGetsTheDefaultNameAndTheNamedUserAsProductManager() throws Exception {
		// The process templates are imported before the sample project is created from this test.
		run("importProcessTemplates");
		Answer project = run("createSampleProject&userId=alice");
		String location = project.header("Location");
		// If no Location comes back, the cleared log becomes the failure message.
		assertTrue(log(project.body, true), location != null);

		// The members document is fetched through processProxy, with the project area URI encoded
		// as a single query parameter.
		String members = RunningHost.get("processProxy?uri=" + URLEncoder.encode(location + "/members", "UTF-8"), "admin", "admin").body;
		assertTrue(members, members.contains("/members/alice/role-assignments/product-manager</jp06:url>"));
		assertTrue(members, members.contains("/members/admin/role-assignments/administrator</jp06:url>"));
		// Only the named user gets product manager here; the default sample user must not be a
		// member.
		assertTrue(members, !members.contains("sample_user"));
		String area = RunningHost.get("processProxy?uri=" + URLEncoder.encode(location, "UTF-8"), "admin", "admin").body;
		// The default name may carry a number, e.g. "Sample Project 2", as repeated names do in
		// ConfigureFrontServiceTest. (?s) lets .* span line breaks.
		assertTrue(area, area.matches("(?s).*jp06:name=\"Sample Project( \\d+)?\".*"));
	}
}
