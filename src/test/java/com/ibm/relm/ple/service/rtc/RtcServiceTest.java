/*
 * Calls the search method of IRtcService over HTTP as bob against the server URL from
 * RtcProducts.server(), once for streams and once for baselines, and checks that a server URL that
 * is not configured is refused.
 */
package com.ibm.relm.ple.service.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.relm.ple.service.Products;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class RtcServiceTest {

	private static final String SEARCH = "service/com.ibm.relm.ple.service.rtc.IRtcService?method=search";

	@Test
	public void findsStreamsAndBaselinesByPartOfTheirName() throws Exception {
		BrowserSession bob = new BrowserSession("bob");
		String rtc = RtcProducts.server();

		// "POWERTRAIN" matches "Powertrain Main" and "Powertrain Maintenance", so matching ignores
		// case and accepts part of a name; the asserted list also fixes their order.
		JSONArray streams = Products.jsonArray(bob.get(SEARCH + "&type=stream&name=POWERTRAIN&rtcServer=" + rtc, null));
		List<Object> names = new ArrayList<Object>();
		for (Object stream : streams) {
			names.add(((JSONObject) stream).get("name"));
		}
		assertEquals(Arrays.asList("Powertrain Main", "Powertrain Maintenance"), names);

		// "injection" matches exactly one baseline, whose component is "Fuel Injection".
		JSONArray baselines = Products.jsonArray(bob.get(SEARCH + "&type=baseline&name=injection&rtcServer=" + rtc, null));
		assertEquals(1, baselines.size());
		JSONObject baseline = (JSONObject) baselines.get(0);
		assertEquals("_fuelInjection1", baseline.get("baselineUuid"));
		assertEquals("Fuel Injection", baseline.get("componentName"));
	}

	@Test
	public void searchesOnlyConfiguredServers() throws Exception {
		Answer unknown = new BrowserSession("bob").get(SEARCH + "&type=stream&name=main&rtcServer=http://elsewhere/ccm", null);

		// A URL outside the configured servers answers 409 with a message naming that URL.
		assertEquals(409, unknown.status);
		assertTrue(unknown.body, unknown.body.contains("http://elsewhere/ccm is not known"));
	}
}
