/*
 * Checks replaceKeywords on {n,keyword,name} markers. Replaced values are scanned again, so
 * markers inside them are replaced as well, while unknown names are left as written. Values that
 * keep naming each other stop after the last pass.
 */
package com.ibm.relm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class MessageKeywordReplacerTest {

	@Test
	public void keywordsInReplacedValuesAreReplacedInTurnAndUnknownOnesStay() {
		Map<String, String> values = new HashMap<String, String>();
		values.put("id", "{7,keyword,label}");
		values.put("label", "Save");

		// id expands to {7,keyword,label}, which a further pass turns into Save. {2,keyword,title}
		// stays because title has no value, and {x,keyword,id} stays even though id is known.
		assertEquals("Press Save, not {2,keyword,title} or {x,keyword,id}.",
				MessageKeywordReplacer.replaceKeywords("Press {1,keyword,id}, not {2,keyword,title} or {x,keyword,id}.", values));
	}

	@Test
	public void valuesThatKeepNamingEachOtherStopAfterTheLastPass() {
		Map<String, String> values = new HashMap<String, String>();
		values.put("a", "{1,keyword,b}");
		values.put("b", "{1,keyword,a}");

		// The cycle between a and b ends on whichever marker the last pass left, so either name is
		// accepted.
		assertTrue(MessageKeywordReplacer.replaceKeywords("{1,keyword,a}", values).matches("\\{1,keyword,[ab]\\}"));
	}
}
