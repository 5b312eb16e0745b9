/*
 * Checks that disconnecting a product from its stream clears the stream id and title and frees the
 * stream for a second product.
 */
package com.ibm.relm.ple.service.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.team.json.JSONObject;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class DisconnectFromRtcServiceTest {

	@Test
	public void disconnectedStreamIsFreeForAnotherProduct() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String site = RtcProducts.newProduct(admin, "Chassis");
		assertEquals(200, RtcProducts.connectStream(admin, site, "_chassisMain", "Chassis Main").status);

		// The product is named by its site in the streamSite field.
		Answer disconnected = admin.form("POST", "ple/disconnect_from_rtc", "streamSite", site);

		assertEquals(disconnected.body, 200, disconnected.status);
		JSONObject product = RtcProducts.node(admin, site);
		assertNull(product.get("rtcStream"));
		assertNull(product.get("rtcTitle"));
		// Succeeds only because the disconnect released the stream. A stream still in use is
		// refused with 409.
		assertEquals(200, RtcProducts.connectStream(admin, RtcProducts.newProduct(admin, "Chassis copy"), "_chassisMain", "Chassis Main").status);
	}
}
