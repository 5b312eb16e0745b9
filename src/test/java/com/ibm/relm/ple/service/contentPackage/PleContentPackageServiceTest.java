/*
 * Creates a configuration grouping and a local enumeration, then downloads a content package of
 * both as a zip and checks its entries. The package request goes through Apache HttpClient with
 * basic credentials rather than the browser session, so the raw attachment header and bytes can be
 * read. Each zip entry's text is gathered by entry name into a sorted map, which fixes the order
 * that the final assertion compares.
 */
package com.ibm.relm.ple.service.contentPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.relm.ple.service.Products;
import com.ibm.team.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost;

public class PleContentPackageServiceTest {

	@Test
	public void packageHoldsTheSelectedGroupingAndEnumeration() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		// The grouping is posted as a JSON body, and its answer gives the uri that the package
		// request selects it by.
		JSONObject grouping = Products.json(admin.send("POST", "ple/config_grouping", "application/json",
				"{\"name\": \"Boats\", \"description\": \"Every boat\", \"sparql\": \"SELECT ?configVersion WHERE { ?configVersion ?p ?o }\"}"));
		// The enum service answers an array of enumerations, and the one labelled Hull is picked;
		// findFirst().get() throws if none has that label.
		JSONObject enumeration = (JSONObject) Products.jsonArray(admin.form("POST", "ple/enum", "enumsToUpdate",
				"[{\"label\": \"Hull\", \"uri\": \"\", \"type\": \"local\", \"members\": [{\"label\": \"Wood\", \"substitution\": \"W\"}]}]")).stream()
				.filter(each -> "Hull".equals(((JSONObject) each).get("label"))).findFirst().get();

		HttpPost post = new HttpPost(RunningHost.url("ple/content_package"));
		post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("configGroupingUri", (String) grouping.get("uri")),
				new BasicNameValuePair("enumerationUri", (String) enumeration.get("uri")))));
		// The Basic header carries the base64 of user, colon and password for the admin account.
		post.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
		Map<String, String> files = new TreeMap<String, String>();
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			HttpResponse response = client.execute(post);
			// Checks that the package comes as an attachment, comparing only the start of its
			// filename.
			assertTrue(response.getFirstHeader("Content-Disposition").getValue().startsWith("attachment; filename=\"1_configuration_grouping_1_enumeration_"));
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity())));
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				// Each read of the zip stream stops at the end of the current entry, so IOUtils
				// gets exactly that entry's text before getNextEntry moves on.
				files.put(entry.getName(), IOUtils.toString(zip, StandardCharsets.UTF_8));
			}
		}

		// The TreeMap sorts the entry names, so the names compare in alphabetical order whatever
		// their order in the zip.
		assertEquals(Arrays.asList("custom.configurationgrouping", "custom.enumeration", "description.txt"), Arrays.asList(files.keySet().toArray()));
		assertTrue(files.get("custom.configurationgrouping"), files.get("custom.configurationgrouping").contains("<name>Boats</name>"));
		assertTrue(files.get("custom.enumeration"), files.get("custom.enumeration").contains("<label>Wood</label>"));
	}
}
