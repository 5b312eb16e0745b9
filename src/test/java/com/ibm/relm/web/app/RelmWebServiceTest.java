/*
 * Checks the web front end: the web page carries the application URL, and the admin service serves
 * the admin page. A plus in a project path redirects with 301 to %20, and extra path after admin
 * redirects to the bare admin path; both redirects keep the query.
 */
package com.ibm.relm.web.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class RelmWebServiceTest {

	@Test
	public void webPageIsBuiltFromTheBootstrapProperties() throws Exception {
		Answer answer = RunningHost.get("web", "bob", "bob");

		assertEquals(answer.body, 200, answer.status);
		assertTrue(answer.body, answer.body.contains("http://jazz.net/application/relm"));
		assertTrue(answer.body, answer.body.contains(RunningHost.host().getApplicationUrl()));
	}

	@Test
	public void plusInThePathIsRedirectedToAnEncodedSpace() throws Exception {
		Answer answer = RunningHost.get("web/projects/My+Project?x=1", "bob", "bob");

		assertEquals(301, answer.status);
		// Only the end of Location is compared, since it begins with the host's own address.
		assertTrue(answer.header("Location"), answer.header("Location").endsWith("/relm/web/projects/My%20Project?x=1"));
	}

	@Test
	public void adminPageIsServedThroughTheAdminService() throws Exception {
		Answer answer = RunningHost.get("service/com.ibm.relm.web.app.IRelmAdminService", "admin", "admin");

		assertEquals(answer.body, 200, answer.status);
		assertTrue(answer.body, answer.body.contains("/WEB-INF/admin"));
	}

	@Test
	public void adminPageWithPathInfoRedirectsToTheAdminPage() throws Exception {
		Answer answer = RunningHost.get("admin/anything?y=2", "admin", "admin");

		assertEquals(301, answer.status);
		// Here Location is a path from the host root, not a full URL.
		assertEquals("/relm/admin?y=2", answer.header("Location"));
	}
}
