/*
 * Checks the relminstall endpoint. An administrator's POST, marked internal with
 * X-ibm-rmps-internal and recreate=false, creates the storage areas that the JTS then serves. The
 * same request from a non-admin user fails with 500 naming the required group. Each user signs in
 * with a password equal to the user id.
 */
package com.ibm.relm.install.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.junit.Test;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class InstallFrontServiceTest {

	private static Answer install(String user) throws Exception {
		HttpPost post = new HttpPost(RunningHost.url("relminstall?recreate=false"));
		post.setHeader("X-ibm-rmps-internal", "true");
		return RunningHost.send(post, user, user);
	}

	@Test
	public void administratorInstallsTheStorageAreasOthersAreRefused() throws Exception {
		Answer installed = install("admin");
		assertEquals(installed.body, 200, installed.status);
		for (String area : new String[] { "com.ibm.relm.config", "com.ibm.relm.query", "com.ibm.relm.le", "com.ibm.relm.productdef" }) {
			// Each area is fetched straight from the JTS storage URL as admin, so 200 shows it
			// exists after the install.
			assertEquals(area, 200, RunningHost.send(new HttpGet(RunningHost.host().getJtsUrl() + "/storage/" + area), "admin", "admin").status);
		}

		Answer refused = install("alice");
		assertEquals(500, refused.status);
		assertTrue(refused.body, refused.body.contains("JazzAdmins"));
	}
}
