/*
 * Tests registering the application with the team server through the setup wizard's finalize
 * services and the register endpoint. Registration is refused for a team server of another
 * version, and also on this host, where the application is already installed. The last test starts
 * a second host in its own process with com.ibm.relm.installed=false, to see registration install
 * an application that was not installed.
 */
package com.ibm.relm.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.json.JSONObject;

import java.io.File;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.junit.Test;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class RegistrationHandlerServiceTest {

	private static Answer register(String applicationUrl, String jtsVersion) throws Exception {
		String jts = applicationUrl.replace("/relm", "/jts");
		HttpPost post = new HttpPost(applicationUrl + "/setup/register");
		post.setEntity(new StringEntity("rooturl=" + jts + "&title=RELM&key=relm&secret=relm-secret&jtsVersion=" + jtsVersion
			+ "&discoveryService=" + jts + "/discovery&rootservices=" + jts + "/rootservices", ContentType.APPLICATION_FORM_URLENCODED));
		return RunningHost.send(post, null, null);
	}

	@Test
	public void registerApplicationsStepRegistersTheApplicationWithTheTeamServer() throws Exception {
		Answer step = RunningHost.get("relmsetup?pageId=relm.jafFinalizeSetupStep", "admin", "admin");
		List<?> services = (List<?>) JSONObject.parse(new StringReader(step.body)).get("services");
		assertEquals(step.body, 3, services.size());
		// The first of the three services is the finalize call, and its URL is taken from the
		// step's answer rather than built here.
		String finalize = (String) ((Map<?, ?>) services.get(0)).get("url");

		Answer registered = RunningHost.send(new HttpPost(finalize), "admin", "admin");
		assertEquals(registered.body, 200, registered.status);
		assertTrue(registered.body, registered.body.contains("\"consumerKey\":\"relm\""));
		// subList(1, 3) covers the remaining two services, and each must also answer 200 for the
		// administrator.
		for (Object service : services.subList(1, 3)) {
			Answer answer = RunningHost.send(new HttpPost((String) ((Map<?, ?>) service).get("url")), "admin", "admin");
			assertEquals(answer.body, 200, answer.status);
		}
		assertEquals(403, RunningHost.send(new HttpPost(finalize), "bob", "bob").status);
	}

	@Test
	public void teamServerOfAnotherVersionOrAnInstalledApplicationIsRefused() throws Exception {
		// A team server version other than 1.0 is refused with 503, and the body names the version
		// needed. With version 1.0.0 the already installed host answers 500.
		Answer otherVersion = register(RunningHost.host().getApplicationUrl(), "6.0.1");
		assertEquals(503, otherVersion.status);
		assertTrue(otherVersion.body, otherVersion.body.contains("needs version 1.0"));

		assertEquals(500, register(RunningHost.host().getApplicationUrl(), "1.0.0").status);
	}

	@Test
	public void registrationInstallsAnApplicationThatWasNotInstalled() throws Exception {
		int port;
		// Opening a socket on port 0 lets the system pick a free port. The socket is closed before
		// the child host is told to use that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File work = Files.createTempDirectory("uninstalled").toFile();
		Process host = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dcom.ibm.relm.installed=false",
			"-Dstandin.work=" + work, "-cp", System.getProperty("java.class.path"), "standin.host.Main", String.valueOf(port))
				.redirectOutput(new File(work, "host.out")).redirectErrorStream(true).start();
		try {
			String application = "http://localhost:" + port + "/relm";
			HttpGet contentPackages = new HttpGet(application + "/contentPackage");
			contentPackages.setHeader("X-ibm-rmps-internal", "true");
			// Polls the child's output file every 500 ms, at most 120 times (about a minute),
			// until it contains Serving. After the limit the test goes on anyway.
			for (int i = 0; i < 120 && !new String(Files.readAllBytes(new File(work, "host.out").toPath())).contains("Serving"); i++) {
				Thread.sleep(500);
			}
			// Before registration the uninstalled host answers 503 for content packages;
			// afterwards it answers 200.
			assertEquals(503, RunningHost.send(contentPackages, "admin", "admin").status);

			assertEquals(200, register(application, "1.0.0").status);
			assertEquals(200, RunningHost.send(contentPackages, "admin", "admin").status);
		} finally {
			// destroy followed by waitFor makes sure the child process has ended before the test
			// returns.
			host.destroy();
			host.waitFor();
		}
	}
}
