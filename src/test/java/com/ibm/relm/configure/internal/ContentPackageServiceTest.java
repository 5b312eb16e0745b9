/*
 * Checks the content package endpoint, always called as an internal admin request. Listing returns
 * the Sample package. Posting a folder with a project area UUID deploys it with 201, and the query
 * it contains then shows up in the server's query store. A folder path that climbs out of the
 * package directory is refused with 409.
 */
package com.ibm.relm.configure.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.junit.Test;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class ContentPackageServiceTest {

	private static Answer internal(HttpRequestBase request) throws Exception {
		request.setHeader("X-ibm-rmps-internal", "true");
		return RunningHost.send(request, "admin", "admin");
	}

	@Test
	public void samplePackageIsListedAndDeploysItsQueryIntoTheProjectArea() throws Exception {
		Answer packages = internal(new HttpGet(RunningHost.url("contentPackage")));
		assertEquals(packages.body, 200, packages.status);
		// The listing is JSON naming each package by folder, with a description such as "one
		// shared query".
		assertTrue(packages.body, packages.body.contains("\"folder\":\"Sample\"") && packages.body.contains("one shared query"));

		Answer deployed = internal(new HttpPost(RunningHost.url("contentPackage?folder=Sample&projectAreaUuid=relm-sample")));
		assertEquals(deployed.body, 201, deployed.status);
		assertTrue(deployed.body, deployed.body.contains("folderUUID"));

		// Looks up the deployed query by its title through the server's SPARQL /query endpoint;
		// its URI must lie under this application's relmui/query/ path.
		String sparql = "SELECT ?query WHERE { ?query <http://purl.org/dc/terms/title> \"Titled resources\" }";
		Answer stored = RunningHost.send(new HttpGet(RunningHost.host().getJtsUrl() + "/query?query=" + URLEncoder.encode(sparql, "UTF-8")), "admin", "admin");
		assertTrue(stored.body, stored.body.contains(RunningHost.url("relmui/query/")));
	}

	@Test
	public void folderThatIsNoPackageIsRefused() throws Exception {
		// %2F decodes to /, so the folder parameter the service sees is ../processtemplates.
		Answer answer = internal(new HttpPost(RunningHost.url("contentPackage?folder=..%2Fprocesstemplates&projectAreaUuid=relm-sample")));

		assertEquals(409, answer.status);
		assertTrue(answer.body, answer.body.contains("Unrecognized folder: ../processtemplates"));
	}
}
