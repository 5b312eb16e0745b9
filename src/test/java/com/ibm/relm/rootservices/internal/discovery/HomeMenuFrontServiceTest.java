/*
 * Compares the home menu an ordinary user sees by default with the all=true view. By default only
 * that user's project areas appear; all=true adds the others and carries debug=true into their
 * links.
 */
package com.ibm.relm.rootservices.internal.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

public class HomeMenuFrontServiceTest {

	@Test
	public void theMenuLinksTheProjectAreasOfTheUser() throws Exception {
		Answer bobs = RunningHost.get("relm-home-menu", "bob", "bob");
		Answer all = RunningHost.get("relm-home-menu?all=true&debug=true", "bob", "bob");

		assertEquals(bobs.body, 200, bobs.status);
		// Spaces in project names are percent-encoded as %20 in the menu links.
		assertTrue(bobs.body, bobs.body.contains("<ju:link rdf:resource=\"" + RunningHost.url("web/projects/RELM%20Sample") + "\"/>"));
		assertFalse(bobs.body, bobs.body.contains("Second Project"));
		assertEquals(all.body, 200, all.status);
		assertTrue(all.body, all.body.contains(RunningHost.url("web/projects/Second%20Project?debug=true")));
	}
}
