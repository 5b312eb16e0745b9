/*
 * Checks connecting a product to a change-management stream. A connected product takes the
 * stream's id, name and server, and a stream serves only one product at a time. A request must
 * name a stream, or a component together with a baseline.
 */
package com.ibm.relm.ple.service.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.relm.ple.service.Products;
import com.ibm.team.json.JSONObject;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class ConnectToRtcServiceTest {

	@Test
	public void connectedProductTakesTheStreamsNameAndServer() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String site = RtcProducts.newProduct(admin, "Cockpit");

		// Connecting also renames the product to the stream's name, as the asserts below show.
		Answer connected = RtcProducts.connectStream(admin, site, "_cockpitMain", "Cockpit Main");

		assertEquals(connected.body, 200, connected.status);
		JSONObject product = RtcProducts.node(admin, site);
		assertEquals("_cockpitMain", product.get("rtcStream"));
		assertEquals("Cockpit Main", product.get("name"));
		assertEquals(RtcProducts.server(), product.get("rtcServer"));
	}

	@Test
	public void aStreamServesOneProductAndNeedsAStreamOrABaseline() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		assertEquals(200, RtcProducts.connectStream(admin, RtcProducts.newProduct(admin, "Powertrain"), "_powertrainMaintenance", "Powertrain Maintenance").status);
		String second = RtcProducts.newProduct(admin, "Powertrain copy");

		Answer inUse = RtcProducts.connectStream(admin, second, "_powertrainMaintenance", "Powertrain Maintenance");
		// 409 is returned because the stream is already connected to the first product.
		assertEquals(409, inUse.status);
		assertEquals("The stream is already used by Powertrain copy.", Products.json(inUse).get("summary"));

		// Only a component id is sent, with no baseline and no stream. The request is refused and
		// the product stays unconnected.
		Answer neither = admin.form("POST", "ple/connect_to_rtc", "site", second, "rtcServer", RtcProducts.server(), "componentUuid", "_engineControl");
		assertTrue(neither.body, neither.body.contains("Must pass in UUIDs for component and baseline, or a stream."));
		assertNull(RtcProducts.node(admin, second).get("rtcStream"));
	}
}
