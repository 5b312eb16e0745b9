/*
 * Queries the setup wizard endpoint for its step list, the SCRIPT-filtered list and the services
 * of one page, and checks that the database page is the server's own step. Each answer is read as
 * JSON.
 */
package com.ibm.relm.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ibm.team.json.JSONObject;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class SetupFrontServiceTest {

	/**
	 * Asserts a 200 first, so that a failing call reports its body, then returns the named JSON
	 * list.
	 */
	private static List<?> list(Answer answer, String name) throws Exception {
		assertEquals(answer.body, 200, answer.status);
		return (List<?>) JSONObject.parse(new StringReader(answer.body)).get(name);
	}

	@Test
	public void wizardListsTheContributedStepsInOrderAndEachStepItsServices() throws Exception {
		List<?> steps = list(RunningHost.get("relmsetup", "admin", "admin"), "steps");
		assertEquals(3, steps.size());
		assertEquals("relm.jafFinalizeSetupStep", ((Map<?, ?>) steps.get(0)).get("pageId"));
		// The JSON number is read through intValue, so the comparison does not depend on whether
		// the parser gives a Long or an Integer; the third step's number is 30.
		assertEquals(30, ((Number) ((Map<?, ?>) steps.get(2)).get("stepNumber")).intValue());
		// The unfiltered list carries no url; under the SCRIPT filter below each step gets one.
		assertFalse(((Map<?, ?>) steps.get(0)).containsKey("url"));

		List<?> scripted = list(RunningHost.get("relmsetup?filter=SCRIPT", "admin", "admin"), "steps");
		assertEquals(RunningHost.url("relmsetup?pageId=relm.createSampleStep"), ((Map<?, ?>) scripted.get(2)).get("url"));

		List<?> services = list(RunningHost.get("relmsetup?pageId=relm.finalizeSetupStep", "admin", "admin"), "services");
		assertEquals(RunningHost.url("configure?action=applyLicense"), ((Map<?, ?>) services.get(0)).get("url"));
		assertEquals(RunningHost.url("relminstall?recreate=false"), ((Map<?, ?>) services.get(2)).get("url"));
	}

	@Test
	public void databasePageIsTheServersOwnStep() throws Exception {
		Answer page = RunningHost.get("relmsetup?pageId=configure.database.page", "admin", "admin");

		assertEquals(page.body, 200, page.status);
		assertEquals("Configure Database", JSONObject.parse(new StringReader(page.body)).get("displayName"));
	}
}
