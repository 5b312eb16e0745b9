/*
 * Fetches the admin home as the administrator and checks two links: the query engine URL, made by
 * replacing /relm with /lqe in the application URL, and the process template management page.
 */
package com.ibm.relm.rootservices.internal.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class AdminHomeFrontServiceTest {

	@Test
	public void theAdminHomeLinksTheDiscoveredQueryEngineAndTheApplicationsPages() throws Exception {
		Answer answer = RunningHost.get("admin-home", "admin", "admin");

		assertEquals(answer.body, 200, answer.status);
		String queryEngine = RunningHost.host().getApplicationUrl().replace("/relm", "/lqe");
		assertTrue(answer.body, answer.body.contains("<jfs:href rdf:resource=\"" + queryEngine + "\"/>"));
		// The ampersand is written as &amp; because the link sits inside XML.
		assertTrue(answer.body, answer.body.contains(RunningHost.url("admin#action=jazz.viewPage&amp;id=com.ibm.team.process.ProcessTemplateManagement")));
	}
}
