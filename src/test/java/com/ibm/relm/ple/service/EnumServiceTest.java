/*
 * Tests the enumeration service. A local enumeration is created, then updated by posting its full
 * wanted member list: members sent with a URI are kept and changed, members without one are added,
 * and members left out are dropped. It is then deleted twice, and the second delete is refused. An
 * external enumeration is first stored as RDF, then added by URI, read with its members in list
 * order, and removed. The create, update and delete posts return the enumeration list, which
 * find() searches.
 */
package com.ibm.relm.ple.service;

import static org.junit.Assert.assertEquals;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.junit.Test;

import standin.host.BrowserSession;
import standin.host.RunningHost;
import standin.host.RunningHost.Answer;

/** Local enumerations are created, changed and deleted; external ones are read from the query engine. */
public class EnumServiceTest {

	/**
	 * Letters-only random suffix. It keeps this run's enumeration apart from others, and it puts
	 * no quote into the JSON and URIs built by concatenation.
	 */
	private final String label = "Fruit" + UUID.randomUUID().toString().replaceAll("[^a-z]", "");

	/**
	 * Linear search for the first enumeration whose key equals value. It returns null when none
	 * matches, which is how the tests check a deletion. value must not be null.
	 */
	private static JSONObject find(JSONArray enumerations, String key, Object value) {
		for (Object enumeration : enumerations) {
			if (value.equals(((JSONObject) enumeration).get(key))) {
				return (JSONObject) enumeration;
			}
		}
		return null;
	}

	/**
	 * Reads one enumeration by URI, with enumType picking internal or external lookup. It returns
	 * the raw body, so error summaries can be parsed as well.
	 */
	private static String get(BrowserSession session, String uri, String type) throws Exception {
		return session.get("ple/enum?enumType=" + type + "&uri=" + URLEncoder.encode(uri, "UTF-8"), null).body;
	}

	@Test
	public void localEnumerationKeepsMatchedMembersAndDropsTheRest() throws Exception {
		BrowserSession admin = new BrowserSession("admin");
		// The URI "new" marks an enumeration to create. Members keep the order given, so index 1
		// is pear.
		JSONArray created = Products.jsonArray(admin.form("POST", "ple/enum", "enumsToUpdate",
				"[{\"label\":\"" + label + "\",\"uri\":\"new\",\"members\":[{\"label\":\"apple\",\"substitution\":\"a\"},{\"label\":\"pear\",\"substitution\":\"p\"}]}]"));
		JSONObject fruit = find(created, "label", label);
		String uri = (String) fruit.get("uri");
		JSONObject pear = (JSONObject) ((JSONArray) fruit.get("members")).get(1);

		// Renames to label + "s". Pear is sent with its URI, so it is kept with a new label and
		// substitution. Kiwi has no URI, so it is added. Apple is left out, so it is dropped. That
		// leaves two members, pear first.
		admin.form("POST", "ple/enum", "enumsToUpdate", "[{\"label\":\"" + label + "s\",\"uri\":\"" + uri + "\",\"members\":[{\"label\":\"Pear\",\"uri\":\""
				+ pear.get("uri") + "\",\"substitution\":\"P\"},{\"label\":\"kiwi\",\"substitution\":\"k\"}]}]");
		JSONObject changed = JSONObject.parse(new StringReader(get(admin, uri, "internal")));
		JSONArray members = (JSONArray) changed.get("members");
		assertEquals(label + "s", changed.get("label"));
		assertEquals(2, members.size());
		assertEquals(pear.get("uri"), ((JSONObject) members.get(0)).get("uri"));
		assertEquals("P", ((JSONObject) members.get(0)).get("substitution"));
		assertEquals("kiwi", ((JSONObject) members.get(1)).get("label"));
		// Without enumType, the same enumeration is still found by its URI.
		assertEquals(label + "s", Products.json(admin.get("ple/enum?uri=" + URLEncoder.encode(uri, "UTF-8"), null)).get("label"));

		// The delete returns the remaining list, which no longer holds the URI. Reading the URI
		// afterwards gives a "does not exist" summary.
		JSONArray after = Products.jsonArray(admin.form("POST", "ple/enum", "enumUrisToDelete", "[\"" + uri + "\"]"));
		assertEquals(null, find(after, "uri", uri));
		assertEquals("The enumeration does not exist.", JSONObject.parse(new StringReader(get(admin, uri, "internal"))).get("summary"));
		// Deleting the same URI a second time fails, and the reply says none of the changes was
		// saved.
		Answer missing = admin.form("POST", "ple/enum", "enumUrisToDelete", "[\"" + uri + "\"]");
		assertEquals("None of the changes to the enumerations was saved.", Products.json(missing).get("summary"));
	}

	@Test
	public void externalEnumerationListsItsOrderedMembers() throws Exception {
		// The random label puts the enumeration under a fresh namespace. Member URIs are this URI
		// with High or Low appended.
		String enumeration = "http://example.com/" + label + "#Priority";
		// Stores RDF/XML where owl:oneOf with parseType Collection forms an ordered list of two
		// members: High, then Low.
		HttpPost store = new HttpPost(RunningHost.host().getJtsUrl() + "/storage/com.ibm.relm.config");
		store.setEntity(new StringEntity("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\""
				+ " xmlns:owl=\"http://www.w3.org/2002/07/owl#\"><rdf:Description rdf:about=\"" + enumeration + "\"><rdfs:label>Priority</rdfs:label>"
				+ "<owl:oneOf rdf:parseType=\"Collection\"><rdf:Description rdf:about=\"" + enumeration + "High\"><rdfs:label>High</rdfs:label></rdf:Description>"
				+ "<rdf:Description rdf:about=\"" + enumeration + "Low\"><rdfs:label>Low</rdfs:label></rdf:Description></owl:oneOf></rdf:Description></rdf:RDF>",
				ContentType.create("application/rdf+xml", "UTF-8")));
		// Status 201 shows the storage took the document before the service is asked to add it.
		assertEquals(201, RunningHost.send(store, "admin", "admin").status);
		BrowserSession admin = new BrowserSession("admin");

		JSONObject added = find(Products.jsonArray(admin.form("POST", "ple/enum", "externalEnumUrisToAdd", "[\"" + enumeration + "\"]")), "uri", enumeration);
		assertEquals("external", added.get("type"));
		JSONArray members = (JSONArray) JSONObject.parse(new StringReader(get(admin, enumeration, "external"))).get("members");
		assertEquals("High", ((JSONObject) members.get(0)).get("label"));
		assertEquals(enumeration + "Low", ((JSONObject) members.get(1)).get("uri"));

		JSONArray after = Products.jsonArray(admin.form("POST", "ple/enum", "externalEnumUrisToDelete", "[\"" + enumeration + "\"]"));
		assertEquals(null, find(after, "uri", enumeration));
		// Neither of these two URIs was stored, and the reply reports that none of the changes was
		// saved.
		Answer unknown = admin.form("POST", "ple/enum", "externalEnumUrisToAdd", "[\"" + enumeration + "A\",\"" + enumeration + "B\"]");
		assertEquals("None of the changes to the enumerations was saved.", Products.json(unknown).get("summary"));
	}
}
