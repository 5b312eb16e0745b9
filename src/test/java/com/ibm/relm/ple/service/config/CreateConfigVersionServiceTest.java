/*
 * Checks that creating a product answers a path segment of configurationVersion_ followed by
 * digits. The product must appear among the creator's favorites with its name and resource URI. A
 * user without modify rights is refused with 409.
 */
package com.ibm.relm.ple.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.relm.ple.service.Products;
import com.ibm.team.json.JSONObject;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

public class CreateConfigVersionServiceTest {

	@Test
	public void createsProductAndAddsItToFavorites() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		String pathSegment = Products.create(admin, "Bicycle");

		assertTrue(pathSegment, pathSegment.matches("configurationVersion_\\d+"));
		boolean listed = false;
		// With the favorites filter, the tree service answers a JSON array of products instead of
		// one tree object.
		for (Object favorite : Products.jsonArray(admin.get("ple/product_tree?filter=favorites", null))) {
			JSONObject product = (JSONObject) favorite;
			if (pathSegment.equals(product.get("pathSegment"))) {
				listed = true;
				assertEquals("Bicycle", product.get("name"));
				assertEquals(Products.resource(pathSegment), product.get("uri"));
			}
		}
		// Fails if the new product never appeared among the favorites.
		assertTrue(listed);
	}

	@Test
	public void readerMayNotCreateProduct() throws Exception {
		Answer answer = new BrowserSession("bob").form("POST", "ple/create_config_version", "title", "Scooter", "dimensions", "[]");

		assertEquals(answer.body, 409, answer.status);
		assertEquals("You are not allowed to perform the action \"modify\".", Products.json(answer).get("summary"));
	}
}
