/*
 * Checks the baseline services of a product connected to a change-management stream.
 * streamWithComponent builds the setup: a product connected to a stream, plus a child item
 * connected to one component baseline with a creation time. The first test reads the current
 * baselines and then previews a receive from a stream that holds a different component. The second
 * records baselines through reserve_for_relm and reads them back as the last received ones.
 */
package com.ibm.relm.ple.service.rtc;

import static org.junit.Assert.assertEquals;

import com.ibm.relm.ple.service.Products;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.StringReader;

import org.junit.Test;

import standin.host.BrowserSession;

public class GetBaselinesServiceTest {

	/** A product connected to the stream with one child connected to the component's baseline; answers the stream's site. */
	static String streamWithComponent(BrowserSession admin, String title, String streamUuid, String streamName, String component,
			String componentUuid, String baselineUuid, String creationTime) throws Exception {
		// The site is JSON text, parsed below for its configuration, item and part URIs.
		String stream = RtcProducts.newProduct(admin, title);
		assertEquals(200, RtcProducts.connectStream(admin, stream, streamUuid, streamName).status);
		JSONObject streamSite = JSONObject.parse(new StringReader(stream));
		admin.form("POST", "ple/create_item_version", "configVersionUri", (String) streamSite.get("contextConfigVersionUri"),
				"itemVersionUri", (String) streamSite.get("itemVersionUri"), "title", component, "dimensions", "[]");
		// The child's site is looked up by the configuration id after the last slash together with
		// the part URI.
		String child = RtcProducts.childSite(admin, ((String) streamSite.get("contextConfigVersionUri")).replaceFirst(".*/", ""),
				(String) streamSite.get("contextPartUri"));
		// The child is connected by component and baseline ids, the form that connect_to_rtc
		// accepts instead of a stream.
		assertEquals(200, admin.form("POST", "ple/connect_to_rtc", "site", child, "rtcServer", RtcProducts.server(), "componentUuid", componentUuid,
				"baselineUuid", baselineUuid, "componentName", component, "name", component, "rtcBaselineCreationTime", creationTime).status);
		return stream;
	}

	@Test
	public void streamBaselinesArePreviewedAgainstTheChangeManagementStream() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		// The creation time is sent as a string and comes back from get_baselines as a number.
		String stream = streamWithComponent(admin, "Cockpit", "_cockpitMaintenance", "Cockpit Maintenance", "Dashboard", "_dashboard", "_dashboard1", "1427875200000");

		JSONArray current = (JSONArray) Products.json(admin.form("POST", "ple/get_baselines", "streamSite", stream)).get("currentBaselines");

		// There is one entry per connected stream, and this product has only one.
		assertEquals(1, current.size());
		JSONObject relmStream = (JSONObject) current.get(0);
		assertEquals("_cockpitMaintenance", relmStream.get("streamUuid"));
		JSONObject dashboard = (JSONObject) ((JSONArray) relmStream.get("baselines")).get(0);
		assertEquals("_dashboard1", dashboard.get("baselineUuid"));
		assertEquals(1427875200000L, ((Number) dashboard.get("creationTime")).longValue());

		// The other side's stream holds only Brake Control and not Dashboard.
		String rtcStream = "{\"streamUuid\": \"_cockpitMaintenance\", \"name\": \"Cockpit Maintenance\", \"baselines\": [{\"componentUuid\": \"_brakeControl\","
				+ " \"componentName\": \"Brake Control\", \"baselineUuid\": \"_brakeControl1\", \"baselineName\": \"Brake Control 1.0\"}]}";
		JSONObject preview = Products.json(admin.form("POST", "ple/preview_rtc", "relmStream", relmStream.toString(), "rtcStream", rtcStream, "operation", "receive"));
		JSONObject summary = (JSONObject) preview.get("summary");
		// Brake Control is added, Dashboard is removed, and nothing is left unchanged.
		assertEquals(1L, ((Number) summary.get("added")).longValue());
		assertEquals(1L, ((Number) summary.get("removed")).longValue());
		assertEquals(0L, ((Number) summary.get("unchanged")).longValue());
		// Picks the added diff by its type instead of relying on its position in the list.
		JSONObject added = (JSONObject) ((JSONArray) preview.get("diffs")).stream().filter(diff -> "added".equals(((JSONObject) diff).get("diffType"))).findFirst().get();
		assertEquals("Brake Control", added.get("component"));
		assertEquals("Brake Control 1.0", added.get("after"));
	}

	@Test
	public void theBaselinesOfTheLastReceiveComeBack() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String stream = RtcProducts.newProduct(admin, "Brakes");
		assertEquals(200, RtcProducts.connectStream(admin, stream, "_brakeBench", "Brake Bench").status);
		// Records Brake Control 1.0 under stream _brakeBench, which get_baselines then reports as
		// the last received baselines.
		assertEquals(200, admin.form("POST", "ple/reserve_for_relm", "method", "updateRelmStream", "streamSite", stream, "baselines",
				"{\"_brakeBench\": {\"streamName\": \"Brake Bench\", \"baselines\": [{\"componentUuid\": \"_brakeControl\","
						+ " \"componentName\": \"Brake Control\", \"baselineUuid\": \"_brakeControl1\", \"baselineName\": \"Brake Control 1.0\"}]}}").status);

		JSONObject last = (JSONObject) Products.json(admin.form("POST", "ple/get_baselines", "streamSite", stream)).get("lastBaselines");

		// The last baselines map each component id to its baseline id, without stream or display
		// names.
		assertEquals("{\"_brakeControl\":\"_brakeControl1\"}", String.valueOf(last));
	}
}
