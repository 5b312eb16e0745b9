package com.ibm.relm.ple.service.rqm;

import static org.junit.Assert.assertEquals;

import com.ibm.relm.ple.service.Products;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import standin.host.BrowserSession;

public class BaselinedTestPlansCacheTest {

	@Test
	public void testPlansInAStateOfTheBaselineStateGroupAreFoundAsBaselined() throws Exception {
		JSONObject found = Products.json(new BrowserSession("bob").get("ple/lqe_full_text_search?q=Test+Plan&timestamp=1&pageSize=50", null));

		Map<Object, Object> baselined = new TreeMap<Object, Object>();
		for (Object hit : (JSONArray) found.get("hits")) {
			JSONObject testPlan = (JSONObject) hit;
			if (BaselinedTestPlansCache.TEST_PLAN_RDF_TYPE.equals(testPlan.get("rdfType"))) {
				baselined.put(testPlan.get("title"), testPlan.get("artifactType"));
			}
		}
		// the stand-in test-management server's data: three approved and one retired test plan (state group
		// "published"; two test plans a page, so the feed has a next page) and two in states of another group
		Map<Object, Object> expected = new TreeMap<Object, Object>();
		for (String title : new String[] { "Brake System", "Engine Control", "Fuel Injection", "Dashboard" }) {
			expected.put(title + " Test Plan", "Test Plan (baselined)");
		}
		expected.put("Chassis Test Plan", "TestPlan");
		expected.put("Cockpit Test Plan", "TestPlan");
		assertEquals(expected, baselined);
	}
}
