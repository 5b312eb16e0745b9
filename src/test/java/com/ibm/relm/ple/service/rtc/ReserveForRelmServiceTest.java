/*
 * Posts component baselines to ple/reserve_for_relm with method updateRelmStream, then reads the
 * stream's children back from the product tree through RtcProducts.node. The payload is a JSON map
 * from stream UUID to the stream name and its list of component baselines. The first test starts
 * from a stream that already holds one component and checks that only the missing one is added.
 * The second receives twice and checks that the later baseline replaces the earlier one, both in
 * the tree and in the lastBaselines answered by ple/get_baselines.
 */
package com.ibm.relm.ple.service.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.relm.ple.service.Products;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class ReserveForRelmServiceTest {

	@Test
	public void receivedBaselinesAddTheMissingComponentToTheStream() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		// The stream starts with one child named "Brakes" for component _brakeControl on baseline
		// _brakeControl1.
		String stream = GetBaselinesServiceTest.streamWithComponent(admin, "Chassis", "_chassisMaintenance", "Chassis Maintenance", "Brakes",
				"_brakeControl", "_brakeControl1", "1430827200000");
		// _brakeControl comes again under another name and the same baseline, and _dashboard is
		// new, so only _dashboard lacks a child.
		String baselines = "{\"_chassisMaintenance\": {\"streamName\": \"Chassis Maintenance\", \"baselines\": ["
				+ "{\"componentUuid\": \"_brakeControl\", \"componentName\": \"Brake Control\", \"baselineUuid\": \"_brakeControl1\", \"baselineName\": \"Brake Control 1.0\"},"
				+ "{\"componentUuid\": \"_dashboard\", \"componentName\": \"Dashboard Display\", \"baselineUuid\": \"_dashboard1\", \"baselineName\": \"Dashboard 1.0\", \"creationTime\": 1427875200000}]}}";

		Answer received = admin.form("POST", "ple/reserve_for_relm", "method", "updateRelmStream", "streamSite", stream, "baselines", baselines);

		assertEquals(received.body, 200, received.status);
		// Absence of this header means the server reported no component as skipped.
		assertNull(received.header("x-relm-pinned-component-skipped"));
		// Collects child name to baseline UUID, so the comparison below ignores the order of the
		// children.
		Map<Object, Object> components = new TreeMap<Object, Object>();
		for (Object child : (JSONArray) RtcProducts.node(admin, stream).get("children")) {
			components.put(((JSONObject) child).get("name"), ((JSONObject) child).get("rtcBaseline"));
		}
		Map<Object, Object> expected = new TreeMap<Object, Object>();
		// The existing child keeps its own name "Brakes", not the received "Brake Control", while
		// the new child takes its componentName.
		expected.put("Brakes", "_brakeControl1");
		expected.put("Dashboard Display", "_dashboard1");
		assertEquals(expected, components);
	}

	@Test
	public void aSecondReceiveMovesAComponentToItsNewBaseline() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String stream = RtcProducts.newProduct(admin, "Engine");
		assertEquals(200, RtcProducts.connectStream(admin, stream, "_engineBench", "Engine Bench").status);
		// Both %s slots get the same number, so format(baselines, 2, 2) yields "_engineControl2"
		// named "Engine Control 2.0".
		String baselines = "{\"_engineBench\": {\"streamName\": \"Engine Bench\", \"baselines\": [{\"componentUuid\": \"_engineControl\","
				+ " \"componentName\": \"Engine Control\", \"baselineUuid\": \"_engineControl%s\", \"baselineName\": \"Engine Control %s.0\"}]}}";
		// The first receive must succeed so that baseline 1 is in place before the second one
		// moves it.
		assertEquals(200, admin.form("POST", "ple/reserve_for_relm", "method", "updateRelmStream", "streamSite", stream, "baselines",
				String.format(baselines, 1, 1)).status);

		Answer received = admin.form("POST", "ple/reserve_for_relm", "method", "updateRelmStream", "streamSite", stream, "baselines",
				String.format(baselines, 2, 2));

		assertEquals(received.body, 200, received.status);
		JSONObject component = (JSONObject) ((JSONArray) RtcProducts.node(admin, stream).get("children")).get(0);
		assertEquals("_engineControl2", component.get("rtcBaseline"));
		// A component added by a receive is marked immutable.
		assertEquals(true, component.get("isImmutable"));
		// lastBaselines maps each component UUID to the baseline UUID it is now on.
		JSONObject last = (JSONObject) Products.json(admin.form("POST", "ple/get_baselines", "streamSite", stream)).get("lastBaselines");
		assertEquals("_engineControl2", last.get("_engineControl"));
	}
}
