/*
 * Asks for a Turtle export of a new product and checks the download. Another user is refused, and
 * the owner gets it once as an attachment named from fileName with a ".ttl" ending. The file holds
 * the product title and its item version URI, and a second request is refused.
 */
package com.ibm.relm.ple.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.relm.ple.service.rtc.RtcProducts;
import com.ibm.team.json.JSONObject;

import java.io.StringReader;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class ExportServiceTest {

	@Test
	public void exportIsDownloadedOnceAndOnlyByItsOwner() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String site = RtcProducts.newProduct(admin, "Bicycle");

		// The post returns only an id, and the file is then fetched by that id.
		Object id = Products.json(admin.form("POST", "ple/export", "site", site, "fileName", "bicycle", "fileFormat", "TTL")).get("id");

		assertNotEquals(200, new BrowserSession("bob").get("ple/export?id=" + id, null).status);
		Answer download = admin.get("ple/export?id=" + id, null);
		assertEquals(download.body, 200, download.status);
		// The filename* form with UTF-8'' carries the file name in its encoded form.
		assertEquals("attachment; filename*=UTF-8''bicycle.ttl", download.header("Content-Disposition"));
		assertTrue(download.body, download.body.contains("\"Bicycle\""));
		assertTrue(download.body, download.body.contains("<" + JSONObject.parse(new StringReader(site)).get("itemVersionUri") + ">"));
		// The same owner asking again no longer gets status 200.
		assertNotEquals(200, admin.get("ple/export?id=" + id, null).status);
	}
}
