/*
 * Checks that posting a configuration to the recently viewed service adds it to the poster's
 * recents only. The recents are read through FavoritesServiceTest.listed.
 */
package com.ibm.relm.ple.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.host.BrowserSession;

/** Each user's recently viewed configurations. */
public class RecentlyViewedServiceTest {

	@Test
	public void aViewedConfigurationIsRecentForTheViewerOnly() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		BrowserSession alice = new BrowserSession("alice");
		String product = Products.create(admin, "Unicycle");
		// The product is absent first, so the later check shows that the post added it, not the
		// admin's create.
		assertFalse(FavoritesServiceTest.listed(alice, "recents").contains(product));

		assertEquals(200, alice.form("POST", "ple/recently_viewed", "addItemVersionUri", Products.resource(product)).status);

		assertTrue(FavoritesServiceTest.listed(alice, "recents").contains(product));
		// The recents of a third user stay without the product.
		assertFalse(FavoritesServiceTest.listed(new BrowserSession("bob"), "recents").contains(product));
	}
}
