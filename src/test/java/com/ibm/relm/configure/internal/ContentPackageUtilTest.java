/*
 * Writes a plain text file directly into the content package folder and checks that it is neither
 * listed as a package nor deployable, answering 409, while Sample still lists. The random UUID in
 * the name keeps runs from colliding. The finally block removes the file even when an assertion
 * fails.
 */
package com.ibm.relm.configure.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.relm.frontservice.RELMConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.junit.Test;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class ContentPackageUtilTest {

	private static Answer internal(HttpRequestBase request) throws Exception {
		request.setHeader("X-ibm-rmps-internal", "true");
		return RunningHost.send(request, "admin", "admin");
	}

	@Test
	public void aFileBesideThePackagesIsNoPackage() throws Exception {
		// Called for its side effect only; its result is discarded before the configuration folder
		// is looked up.
		RunningHost.host();
		String name = "notes-" + UUID.randomUUID() + ".txt";
		File notes = new File(RELMConfig.getInstance().getRELMContentsPackageFolderPath(), name);
		Files.write(notes.toPath(), "not a package".getBytes("UTF-8"));
		try {
			Answer packages = internal(new HttpGet(RunningHost.url("contentPackage")));
			assertTrue(packages.body, packages.body.contains("\"folder\":\"Sample\""));
			assertFalse(packages.body, packages.body.contains(name));

			// The deploy request names the text file as the folder, which must be refused with
			// 409.
			Answer deployed = internal(new HttpPost(RunningHost.url("contentPackage?folder=" + name + "&projectAreaUuid=relm-sample")));
			assertEquals(deployed.body, 409, deployed.status);
		} finally {
			notes.delete();
		}
	}
}
