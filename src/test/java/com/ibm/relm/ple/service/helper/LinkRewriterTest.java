/*
 * Checks LinkRewriter, which tries its rules in list order. In the replacement, {n} stands for the
 * nth regex group and {0} for the whole matched link.
 */
package com.ibm.relm.ple.service.helper;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.Test;

/** Link rewriting: the first rule that matches the whole link and formats without error wins. */
public class LinkRewriterTest {

	/**
	 * Builds a rule from a compiled regex, a replacement template and a flag saying whether
	 * captured groups are unescaped before insertion.
	 */
	private static LinkRewriter.Rule rule(String match, String replace, boolean unescapeGroups) {
		return new LinkRewriter.Rule(Pattern.compile(match), replace, unescapeGroups);
	}

	@Test
	public void firstWorkingRuleThatMatchesTheWholeLinkWins() {
		LinkRewriter rewriter = new LinkRewriter(Arrays.asList(
				rule("http://old/(\\w+)/(.*)", "http://new/{2}?module={1}", false),
				rule("http://broken/(.*)", "http://new/{1", false),
				rule("http://(\\w+)/(.*)", "http://any/{0}", false)));

		assertEquals("http://new/a/b?module=req", rewriter.rewrite("http://old/req/a/b"));
		// The broken rule matches, but its unclosed {1 cannot be formatted. The third rule answers
		// instead and inserts the whole link as group 0.
		assertEquals("a failing rule falls through", "http://any/http://broken/x", rewriter.rewrite("http://broken/x"));
		// The leading text stops any rule from matching the entire string, so the input comes back
		// unchanged.
		assertEquals("a partial match is no match", "see http://old/req/a", rewriter.rewrite("see http://old/req/a"));
	}

	@Test
	public void groupsAreUnescapedOnlyWhenTheRuleSaysSo() {
		String link = "http://old/doc/My%20Module";
		// With unescaping on, the %20 in group 1 becomes a space. The same rule with the flag off
		// keeps it as written.
		assertEquals("urn:My Module", new LinkRewriter(Arrays.asList(rule("http://old/doc/(.*)", "urn:{1}", true))).rewrite(link));
		assertEquals("urn:My%20Module", new LinkRewriter(Arrays.asList(rule("http://old/doc/(.*)", "urn:{1}", false))).rewrite(link));
	}
}
