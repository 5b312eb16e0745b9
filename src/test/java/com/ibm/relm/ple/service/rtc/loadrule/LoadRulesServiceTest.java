/*
 * Drives ple/load_rules in two steps: a POST naming the stream's part and the selected site
 * answers a file name and an id, and a GET with that id downloads the XML. The first test connects
 * a product to stream _powertrainMain, adds a child Engine connected to a component baseline, and
 * checks the name, the header and the generated rule. The id serves one download only. The second
 * test checks the refusal for a product that has no stream.
 */
package com.ibm.relm.ple.service.rtc.loadrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.relm.ple.service.Products;
import com.ibm.relm.ple.service.rtc.RtcProducts;
import com.ibm.team.json.JSONObject;

import java.io.StringReader;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class LoadRulesServiceTest {

	/**
	 * Reads contextPartUri from a site's JSON text.
	 */
	private static String part(String site) throws Exception {
		return (String) JSONObject.parse(new StringReader(site)).get("contextPartUri");
	}

	@Test
	public void streamProductsBaselinesAreDownloadedOnceAsLoadRules() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String stream = RtcProducts.newProduct(admin, "Powertrain");
		assertEquals(200, RtcProducts.connectStream(admin, stream, "_powertrainMain", "Powertrain Main").status);
		JSONObject streamSite = JSONObject.parse(new StringReader(stream));
		// Engine is created below the stream's item version.
		admin.form("POST", "ple/create_item_version", "configVersionUri", (String) streamSite.get("contextConfigVersionUri"),
				"itemVersionUri", (String) streamSite.get("itemVersionUri"), "title", "Engine", "dimensions", "[]");
		// childSite takes the configuration version id, so the URI is cut after its last slash;
		// below the stream's part, the first child is Engine.
		String engine = RtcProducts.childSite(admin, ((String) streamSite.get("contextConfigVersionUri")).replaceFirst(".*/", ""), part(stream));
		Answer connected = admin.form("POST", "ple/connect_to_rtc", "site", engine, "rtcServer", RtcProducts.server(), "componentUuid", "_engineControl",
				"baselineUuid", "_engineControl2", "componentName", "Engine Control", "name", "Engine Control 2.0", "rtcBaselineCreationTime", "1434358800000");
		assertEquals(connected.body, 200, connected.status);

		JSONObject generated = Products.json(admin.form("POST", "ple/load_rules", "streamPartUri", part(stream), "selectedSite", stream));
		// The space in the stream name becomes an underscore: "Powertrain Main" gives
		// "Powertrain_Main.loadrule".
		assertEquals("Powertrain_Main.loadrule", generated.get("filename"));
		Answer download = admin.get("ple/load_rules?id=" + generated.get("id"), null);

		assertEquals(download.body, 200, download.status);
		assertEquals("attachment; filename*=UTF-8''Powertrain_Main.loadrule", download.header("Content-Disposition"));
		assertTrue(download.body, download.body.contains("<stream name=\"Powertrain Main\" itemId=\"_powertrainMain\">"));
		// The component rule takes its name from the item ("Engine"), not from componentName, has
		// an empty baselineName and the path "/".
		assertTrue(download.body, download.body.contains("<component name=\"Engine\" itemId=\"_engineControl\" baselineName=\"\" baselineItemId=\"_engineControl2\" path=\"/\"/>"));
		// A second download with the same id does not answer 200.
		assertNotEquals(200, admin.get("ple/load_rules?id=" + generated.get("id"), null).status);
	}

	@Test
	public void productsWithoutStreamHaveNoLoadRules() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String product = RtcProducts.newProduct(admin, "Trailer");

		Answer refused = admin.form("POST", "ple/load_rules", "streamPartUri", part(product), "selectedSite", product);

		// A product without a stream answers 409 with a summary naming the product's title.
		assertEquals(409, refused.status);
		assertEquals("The product Trailer is not connected to a stream.", Products.json(refused).get("summary"));
	}
}
