// Stand-in for the full-text index of the team server and the query engine: a search expression (words, * and ?
// wildcards, "quoted phrases", +required and -excluded words, NOT; a hit needs one word) matched against literal text,
// with a score that is higher for exact words, more of the words and shorter text.
package standin.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TextQuery {

	private static final Pattern CLAUSE = Pattern.compile("([+-]?)(\"([^\"]*)\"?|\\S+)"); //$NON-NLS-1$

	private static final class Clause {
		final List<Pattern> tokens = new ArrayList<Pattern>();
		boolean required;
		boolean excluded;
		boolean wildcard;

		/** Whether the tokens appear one after the other in the text. */
		boolean matches(List<String> text) {
			if (tokens.isEmpty()) {
				return false;
			}
			for (int start = 0; start + tokens.size() <= text.size(); start++) {
				boolean all = true;
				for (int i = 0; i < tokens.size() && all; i++) {
					all = tokens.get(i).matcher(text.get(start + i)).matches();
				}
				if (all) {
					return true;
				}
			}
			return false;
		}
	}

	private final List<Clause> clauses = new ArrayList<Clause>();

	private TextQuery() {
	}

	public static TextQuery parse(String expression) {
		TextQuery query = new TextQuery();
		boolean negateNext = false;
		Matcher matcher = CLAUSE.matcher(expression == null ? "" : expression); //$NON-NLS-1$
		while (matcher.find()) {
			String word = matcher.group(3) != null ? matcher.group(3) : matcher.group(2);
			if (matcher.group(3) == null && ("AND".equals(word) || "OR".equals(word))) { //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			}
			if (matcher.group(3) == null && "NOT".equals(word)) { //$NON-NLS-1$
				negateNext = true;
				continue;
			}
			Clause clause = new Clause();
			clause.required = "+".equals(matcher.group(1)); //$NON-NLS-1$
			clause.excluded = negateNext || "-".equals(matcher.group(1)); //$NON-NLS-1$
			negateNext = false;
			for (String token : split(word, true)) {
				clause.wildcard |= token.indexOf('*') >= 0 || token.indexOf('?') >= 0;
				clause.tokens.add(Pattern.compile(toRegex(token)));
			}
			if (!clause.tokens.isEmpty()) {
				query.clauses.add(clause);
			}
		}
		return query;
	}

	/** The lower-case words of a text (letters and digits). */
	public static List<String> tokens(String text) {
		return split(text, false);
	}

	private static List<String> split(String text, boolean keepWildcards) {
		List<String> tokens = new ArrayList<String>();
		StringBuilder token = new StringBuilder();
		String lower = text.toLowerCase(Locale.ROOT);
		for (int i = 0; i < lower.length(); i++) {
			char c = lower.charAt(i);
			if (Character.isLetterOrDigit(c) || keepWildcards && (c == '*' || c == '?')) {
				token.append(c);
			} else if (token.length() > 0) {
				tokens.add(token.toString());
				token.setLength(0);
			}
		}
		if (token.length() > 0) {
			tokens.add(token.toString());
		}
		return tokens;
	}

	private static String toRegex(String token) {
		StringBuilder regex = new StringBuilder();
		for (char c : token.toCharArray()) {
			regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return regex.toString();
	}

	public boolean isEmpty() {
		return clauses.isEmpty();
	}

	/**
	 * The score of the text: 0 when it does not match; otherwise the share of the words it matches (a wildcard
	 * match counts half) divided by the square root of its number of words.
	 */
	public float score(String text) {
		List<String> tokens = tokens(text);
		if (tokens.isEmpty()) {
			return 0;
		}
		float matched = 0;
		int positive = 0;
		for (Clause clause : clauses) {
			boolean matches = clause.matches(tokens);
			if (clause.excluded) {
				if (matches) {
					return 0;
				}
				continue;
			}
			if (clause.required && !matches) {
				return 0;
			}
			positive++;
			if (matches) {
				matched += clause.wildcard ? 0.5f : 1f;
			}
		}
		if (matched == 0) {
			return 0;
		}
		return (float) (matched / positive / Math.sqrt(tokens.size()));
	}
}
