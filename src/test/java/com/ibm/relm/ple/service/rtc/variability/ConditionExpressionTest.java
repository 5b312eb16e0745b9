/*
 * holds parses the variables text with ConfigParser into a name-to-value map, parses the condition
 * with ExpressionParser, and evaluates it through ConfigurationVariables.testCondition. rejection
 * expects a TokenException and answers its message, failing when the parse succeeds. The tests
 * cover precedence, comparisons chosen by literal type, names beginning with keywords, error
 * messages, and the variables text with its HTML rendering.
 */
package com.ibm.relm.ple.service.rtc.variability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.relm.ple.service.rtc.variability.config.ConfigFormatter;
import com.ibm.relm.ple.service.rtc.variability.config.ConfigParser;
import com.ibm.relm.ple.service.rtc.variability.expression.EndOfInputException;
import com.ibm.relm.ple.service.rtc.variability.expression.ExpressionParser;
import com.ibm.relm.ple.service.rtc.variability.expression.TokenException;

import java.util.Map;

import org.junit.Test;

/** The condition language of item versions: parsing, precedence, typed comparisons and the variables text. */
public class ConditionExpressionTest {

	private static boolean holds(String condition, String variablesText) {
		Map<String, String> variables = new ConfigParser(variablesText).parseNamesAndValues();
		return new ConfigurationVariables(variables).testCondition(new ExpressionLanguageCondition(new ExpressionParser(condition).parse()));
	}

	private static String rejection(String condition) {
		try {
			new ExpressionParser(condition).parse();
		} catch (TokenException e) {
			return e.getMessage();
		}
		// fail throws, so the return below is never reached; it is there only because the method
		// must return a value.
		fail("accepted: " + condition);
		return null;
	}

	@Test
	public void andBindsTighterThanOrAndNotOnlyTakesTheNextOperand() {
		// Read as a or (b and c), true or false gives true; binding or tighter, (a or b) and c
		// would be false.
		assertTrue(holds("a or b and c", "a=true\nb=false\nc=false"));
		assertFalse(holds("a || b && c", "a=false\nb=true\nc=false"));
		// Read as (not a) and b this is true and false, so false; not (a and b) would be true.
		assertFalse(holds("not a and b", "a=false\nb=false"));
		assertTrue(holds("!(a && b)", "a=false\nb=false"));
		assertTrue(holds("(a or b) and true", "a=false\nb=true"));
	}

	@Test
	public void literalTypeChoosesTheComparison() {
		// Compared as numbers 10 > 9; compared as text "10" would sort before "9".
		assertTrue("whole numbers compare as numbers", holds("level > 9", "level=10"));
		assertTrue("decimal literal", holds("level < 2.5", "level=2"));
		assertTrue("decimal value against a whole number", holds("level > 2", "level=2.5"));
		// Text comparison is case-sensitive, so "linux" differs from "Linux"; the quoted value in
		// the variables text loses its quotes.
		assertTrue("text compares as text", holds("os = \"linux\" and os <> \"mac\" and os != \"Linux\"", "os = \"linux\""));
		assertTrue("boolean literal ignores case", holds("debug == true", "debug=TRUE"));
		// With empty variables text both comparisons on the missing name hold, yet the bare
		// missing name is false.
		assertTrue("a missing variable never excludes by comparison", holds("missing = \"x\" and missing < 1", ""));
		assertFalse("but a missing boolean parameter is false", holds("missing", ""));
	}

	@Test
	public void parameterNamesMayBeginWithAKeyword() {
		// "android", "notes", "orbit" and "falsehood" begin with and, not, or and false, yet each
		// is read as a whole parameter name.
		assertTrue(holds("android and notes", "android=true\nnotes=true"));
		assertFalse(holds("orbit or falsehood", "orbit=false\nfalsehood=false"));
	}

	@Test
	public void malformedConditionsAreTokenExceptions() {
		assertEquals("The condition is empty.", rejection("   "));
		// Two operands in a row leave "b" after a complete expression.
		assertEquals("The condition \"a b\" is not correct: the expression is followed by \"b\".", rejection("a b"));
		// A bare name on the right of a comparison is refused; it expects a literal there.
		assertTrue(rejection("a = b").startsWith("The condition \"a = b\" is not correct; expected: "));
		assertTrue(rejection("a = #").endsWith("found: \"#\""));
		// A double negation is refused as well.
		rejection("not not a");
		try {
			new ExpressionParser("(a and b").parse();
			fail();
		} catch (EndOfInputException e) {
			assertTrue(e.getMessage().startsWith("The condition \"(a and b\" is incomplete"));
		}
	}

	@Test
	public void variablesTextSkipsCommentsAndRejectsMalformedOrRepeatedNames() {
		// Text after an unescaped # is dropped; the spaces inside the quoted value are trimmed ("
		// linux " gives "linux"); in label only the first = splits, and the value keeps "\#" and
		// the second =.
		Map<String, String> variables = new ConfigParser("# header\nos = \" linux \" # note\nlabel = a\\#b = c\n\n").parseNamesAndValues();
		assertEquals(2, variables.size());
		assertEquals("linux", variables.get("os"));
		assertEquals("a\\#b = c", variables.get("label"));
		// Each is malformed in turn: no =, an empty quoted value, no name, a name given twice;
		// only the last expects "used twice".
		for (String malformed : new String[] { "novalue", "x = \"\"", " = 1", "a = 1\na = 2" }) {
			try {
				new ConfigParser(malformed).parseNamesAndValues();
				fail(malformed);
			} catch (RuntimeException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(malformed.startsWith("a =") ? "used twice" : "malformed"));
			}
		}
		// The rendering escapes <, > and &, and wraps the comment part in its own span.
		assertEquals("<div class=\"ple-ProductView-configuration\"><div>a = &lt;b&gt; <span class=\"ple-ProductView-comment\"># &amp;</span></div></div>",
				ConfigFormatter.configAsHtml("a = <b> # &"));
	}
}
