/*
 * Checks the JSON answered by the impactanalysis/host request of a running host. It covers the
 * front side, storage service and user service URLs and the five impact storage areas. Each area
 * must be stored under the com.ibm.relm. prefix, have the application URL plus its name as front
 * side, an rdf indexer and single history.
 */
package com.ibm.xtools.impactanalysis.relm.host.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.junit.Test;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class HostStorageAreaManagerTest {

	@Test
	@SuppressWarnings("unchecked")
	public void impactStorageAreasAreRegisteredWithTheHostSettings() throws Exception {
		Answer answer = RunningHost.get("impactanalysis/host", "bob", "bob");
		assertEquals(answer.body, 200, answer.status);
		Map<String, Object> host = new ObjectMapper().readValue(answer.body, Map.class);
		String application = RunningHost.host().getApplicationUrl();
		String jts = RunningHost.host().getJtsUrl();

		assertEquals(application, host.get("frontSideUrl"));
		assertEquals(jts + "/storage", host.get("storageServiceUrl"));
		assertEquals(jts + "/users", host.get("userServiceUrl"));
		// storageAreas maps each area name to its string properties; the cast is unchecked, hence
		// the suppression.
		Map<String, Map<String, String>> areas = (Map<String, Map<String, String>>) host.get("storageAreas");
		for (String name : new String[] { "impactanalysis", "impactresult", "impactconfig", "impactprofile", "impactsample" }) {
			Map<String, String> area = areas.get(name);
			// The answer body is the failure message, so a missing area shows everything the host
			// listed.
			assertNotNull(answer.body, area);
			assertEquals(jts + "/storage/com.ibm.relm." + name, area.get("uri"));
			assertEquals(application + "/" + name, area.get("frontsideURL"));
			assertEquals("rdf", area.get("indexer"));
			assertEquals("single", area.get("historyMode"));
		}
		// Only the impactprofile label is checked.
		assertEquals("RH Impact Profile", areas.get("impactprofile").get("label"));
	}
}
