/*
 * Checks over HTTP that the product services refuse the changes a user's role does not allow,
 * while still serving reads. A reader cannot add an item to a product the admin created, yet still
 * gets its tree. An author can add an item to a product they created but cannot redact it, and the
 * tree still lists that item afterwards.
 */
package com.ibm.relm.ple.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost.Answer;

/** The product services check the user's process role before they change anything. */
public class ProductPermissionTest {

	@Test
	public void readerMayReadButNotAddToAProduct() throws Exception {
		// The admin creates the product first, so the reader's request fails only on the modify
		// check.
		String product = Products.create(new BrowserSession("admin"), "Scooter");
		BrowserSession reader = new BrowserSession("bob");

		Answer refused = Products.createItem(reader, product, "Deck", "[]");

		assertEquals("You are not allowed to perform the action \"modify\".", Products.json(refused).get("summary"));
		assertEquals("Scooter", Products.tree(reader, product).get("name"));
		// No children key in the tree answer shows that the refused request created no item.
		assertNull(Products.tree(reader, product).get("children"));
	}

	@Test
	public void authorMayAddButNotRedact() throws Exception {
		BrowserSession author = new BrowserSession("alice");
		String product = Products.create(author, "Kayak");
		Products.createItem(author, product, "Paddle", "[]");
		String paddle = (String) ((JSONObject) ((JSONArray) Products.tree(author, product).get("children")).get(0)).get("uri");

		Answer refused = author.form("POST", "ple/redact", "itemVersionUris", "[\"" + paddle + "\"]");

		assertEquals("You are not allowed to perform the action \"redact\".", Products.json(refused).get("summary"));
		// The single Paddle child is still there, so the refused redact changed nothing.
		assertEquals(1, ((JSONArray) Products.tree(author, product).get("children")).size());
	}
}
