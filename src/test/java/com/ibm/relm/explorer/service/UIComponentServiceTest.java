/*
 * Checks over HTTP that the ui_component service answers a signed-in user with status 200 and a
 * JSON body whose items array holds at least one entry of type productNode.
 */
package com.ibm.relm.explorer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.StringReader;

import org.junit.Test;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class UIComponentServiceTest {

	@Test
	public void theApplicationsComponentConfigurationIsServed() throws Exception {
		Answer answer = RunningHost.get("relmui/ui_component", "bob", "bob");

		// The body is the failure message, so a refused request shows the server's answer.
		assertEquals(answer.body, 200, answer.status);
		JSONArray items = (JSONArray) JSONObject.parse(new StringReader(answer.body)).get("items");
		assertTrue(answer.body, items.stream().anyMatch(item -> "productNode".equals(((JSONObject) item).get("type"))));
	}
}
