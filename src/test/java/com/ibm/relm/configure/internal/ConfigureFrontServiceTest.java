/*
 * Runs the setup wizard's actions against the configure endpoint end to end. run posts an action
 * as an internal call, then reads and clears its log by the returned request id. It answers a
 * two-element array: the Location header at index 0 and the log text at index 1. projectName reads
 * a project area through processProxy and cuts its name out of the document.
 */
package com.ibm.relm.configure.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.json.JSONObject;

import java.io.StringReader;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpPost;
import org.junit.Test;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class ConfigureFrontServiceTest {

	/** Runs the action as the setup wizard does (an internal call); answers its Location and its log. */
	private static String[] run(String action) throws Exception {
		HttpPost post = new HttpPost(RunningHost.url("configure?action=" + action));
		post.setHeader("X-ibm-rmps-internal", "true");
		Answer answer = RunningHost.send(post, "admin", "admin");
		assertEquals(answer.body, 200, answer.status);
		Answer log = RunningHost.get("configure?clear=true&requestId=" + answer.body, "admin", "admin");
		return new String[] { answer.header("Location"), log.body };
	}

	private static String projectName(String projectAreaUri) throws Exception {
		Answer areas = RunningHost.get("processProxy?uri=" + URLEncoder.encode(projectAreaUri, "UTF-8"), "admin", "admin");
		// The greedy (?s).* keeps the last jp06:name in the body. If there is no such attribute,
		// nothing matches and the whole body is returned unchanged.
		return areas.body.replaceAll("(?s).*jp06:name=\"([^\"]*)\".*", "$1");
	}

	@Test
	public void finishSetupCreatesTheSampleUserAndProjectButNoLicence() throws Exception {
		// The licence action is expected to fail to grant the license here; this is reported in
		// its log, not by its status.
		String licence = run("applyLicense")[1];
		assertTrue(licence, licence.contains("com.ibm.team.relm.system cannot be granted"));
		assertEquals("{\"warning\":[],\"error\":[]}", run("importProcessTemplates")[1].replaceAll("\\s", ""));
		// Index 0 of run's answer is the Location header.
		assertEquals("sample_user", run("createSampleUser")[0]);

		String[] project = run("createSampleProject&name=Setup%20Sample");
		// The failure message is the log, index 1; the new project area URI must lie under the
		// server's project-areas path.
		assertTrue(project[1], project[0].startsWith(RunningHost.host().getJtsUrl() + "/process/project-areas/_"));
		assertEquals("Setup Sample", projectName(project[0]));
		Answer members = RunningHost.get("processProxy?uri=" + URLEncoder.encode(project[0] + "/members", "UTF-8"), "admin", "admin");
		assertTrue(members.body, members.body.contains("/users/sample_user</jp06:user-url>"));
		assertTrue(members.body, members.body.contains("/roles/product-manager</jp06:role-url>"));

		// Reusing a name yields a numbered one: a second "Setup Sample" is named "Setup Sample 1".
		assertEquals("Setup Sample 1", projectName(run("createSampleProject&name=Setup%20Sample")[0]));
	}

	@Test
	public void callFromOutsideTheProductIsRefusedAndUnknownRequestHasNoLog() throws Exception {
		// The same action without the internal header is refused with 403.
		Answer outside = RunningHost.send(new HttpPost(RunningHost.url("configure?action=createSampleUser")), "admin", "admin");
		assertEquals(403, outside.status);
		assertTrue(outside.body, outside.body.contains("is product internal"));

		// An unknown request id is not an error: it answers 200 with an empty body.
		Answer unknown = RunningHost.get("configure?requestId=unknown", "admin", "admin");
		assertEquals(200, unknown.status);
		assertEquals("", unknown.body);
		// An unknown action still produces a log, and that log parses as JSON with a warning key.
		assertTrue(JSONObject.parse(new StringReader(run("noSuchAction")[1])).containsKey("warning"));
	}

	@Test
	public void provisionCompletesWithoutErrors() throws Exception {
		assertEquals("{\"warning\":[],\"error\":[]}", run("provision")[1].replaceAll("\\s", ""));
	}
}
