/*
 * Checks that formatForLog puts each given part on its own line, joined with the platform line
 * separator, and labels every part after the summary. Null or empty parts are left out.
 */
package com.ibm.relm.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageHelperTest {

	private static final String NEWLINE = System.getProperty("line.separator");

	@Test
	public void logMessageHasOneLinePerGivenPartAndLeavesOutEmptyOnes() {
		assertEquals("Summary", MessageHelper.formatForLog("Summary", "", null));
		// Parts are positional: the null explanation is dropped, yet Retry still lands under User
		// action and the empty stack trace adds nothing.
		assertEquals("Summary" + NEWLINE + "User action: Retry", MessageHelper.formatForLog("Summary", null, "Retry", ""));
		assertEquals("Summary" + NEWLINE + "Explanation: Why" + NEWLINE + "User action: Retry" + NEWLINE + "Stack trace: at x",
				MessageHelper.formatForLog("Summary", "Why", "Retry", "at x"));
	}
}
