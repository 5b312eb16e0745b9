/*
 * Checks productdef/propertyResolver, which takes one property name per line and answers a JSON
 * object keyed by each line, with an array of results for each. It also checks that one line with
 * an unknown prefix makes the whole request fail.
 */
package com.ibm.relm.productdefapi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.StringReader;

import org.junit.Test;

import standin.host.RunningHost.Answer;

/** POST productdef/propertyResolver. */
public class PropertyResolverServiceTest {

	@Test
	public void everyLineIsResolvedToItsPropertyPredicate() throws Exception {
		// The three lines are a prefixed name, a bare name and a full dcterms URI, so the answer
		// must have exactly three keys.
		Answer answer = ProductDefinitionRequests.post("productdef/propertyResolver", "alice",
				"dcterms:title\nGoal\n" + ProductDefinitionRequests.DCTERMS + "description\n");

		assertEquals(answer.body, 200, answer.status);
		JSONObject resolved = JSONObject.parse(new StringReader(answer.body));
		assertEquals(3, resolved.size());
		// Element 0 of each array is the predicate URI; for dcterms:description, element 1 holds
		// the label "Description".
		assertEquals(ProductDefinitionRequests.DCTERMS + "title", ((JSONArray) resolved.get("dcterms:title")).get(0));
		// A bare name resolves to a predicate URI ending in /relm/property/_Goal_.
		assertTrue(answer.body, ((String) ((JSONArray) resolved.get("Goal")).get(0)).endsWith("/relm/property/_Goal_"));
		assertEquals("Description", ((JSONArray) resolved.get(ProductDefinitionRequests.DCTERMS + "description")).get(1));
	}

	@Test
	public void unknownNamespacePrefixIsRefused() throws Exception {
		// The first line is valid, yet the unknown nope prefix on the second fails the whole
		// request with 500.
		Answer answer = ProductDefinitionRequests.post("productdef/propertyResolver", "alice", "dcterms:title\nnope:title");

		assertEquals(500, answer.status);
		assertTrue(answer.body, answer.body.contains("Namespace nope is unknown"));
	}
}
