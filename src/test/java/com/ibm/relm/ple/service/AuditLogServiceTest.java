/*
 * Checks the audit log of an item version after it is created and given a property. The test
 * creates Door under a product and saves a Colour property through update_properties. It then
 * reads the log for Door's uri and inspects the last entry. That entry's author path names the
 * session's user, its first change is the creation, and its last change adds the property with its
 * new value.
 */
package com.ibm.relm.ple.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import org.junit.Test;

import standin.host.BrowserSession;

public class AuditLogServiceTest {

	@Test
	public void listsTheCreationAndThePropertiesSetByTheUser() throws Exception {
		BrowserSession alice = new BrowserSession("alice");
		String product = Products.create(alice, "Minibus");
		Products.createItem(alice, product, "Door", "[]");
		JSONObject door = Sites.child(Products.tree(alice, product), "Door");
		// saveProperties maps names to new values, and deleteProperties lists names to drop, here
		// none.
		alice.form("POST", "ple/update_properties", "site", Sites.of(door), "saveProperties", "{\"Colour\":\"Red\"}", "deleteProperties", "[]");

		JSONArray log = Products.jsonArray(alice.get("ple/audit_log?itemVersionUri=" + door.get("uri"), null));

		// The last entry holds both the creation and the property change.
		JSONObject entry = (JSONObject) log.get(log.size() - 1);
		assertTrue(entry.toString(), ((String) entry.get("who")).contains("/jts/users/alice"));
		JSONArray changes = (JSONArray) entry.get("changes");
		assertEquals("created", ((JSONObject) changes.get(0)).get("type"));
		JSONObject colour = (JSONObject) changes.get(changes.size() - 1);
		assertEquals("addedProperty", colour.get("type"));
		assertEquals("Colour", colour.get("propertyName"));
		assertEquals("Red", colour.get("newValue"));
	}
}
