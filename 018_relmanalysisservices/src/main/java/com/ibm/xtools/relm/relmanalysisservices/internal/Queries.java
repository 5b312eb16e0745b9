/*
 * Keeps SPARQL query texts in public static String fields. They are filled once, at class
 * initialization, from a resource named after the class with a ".sparql" suffix. Each field's text
 * sits between "<name> begins" and "<name> ends" markers. A shared block between "prefixList
 * begins" and "prefixList ends" is placed in front of every field whose name does not end in
 * "SubQuery". A missing marker pair for any field makes class initialization fail.
 */
package com.ibm.xtools.relm.relmanalysisservices.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Queries {

	public static String inboundLinkSubQuery;

	public static String outboundLinkSubQuery;

	public static String elementDetailsSubQuery;

	public static String simpleUselessQuery;

	public static String simpleUselessUnionQuery;

	public static String simpleUselessUnionSubQuery;

	public static String outboundLinkQueryNoTypes;

	public static String outboundVersionUriLinkSubQuery;

	public static String outboundConceptUriLinkSubQuery;

	public static String typesQuery;

	public static String typesSubQuery;

	public static String elementDetailsNoTypesQuery;

	public static String inboundLinkNoTypesQuery;

	public static String configurationGraphQuery;

	public static String locateQuery;

	private static void load(final Class<?> clazz, String ... queryNames) {
		try {
			// Read all public static strings
			if (queryNames.length == 0) {
				final List<String> fieldNames = new LinkedList<String>();
				for (final Field f : clazz.getDeclaredFields()) {
					final int mod = f.getModifiers();
					if (Modifier.isPublic(mod) && Modifier.isStatic(mod) && f.getType().equals(String.class)) {
						fieldNames.add(f.getName());
					}
				}
				queryNames = fieldNames.toArray(new String[fieldNames.size()]);
			}
			// Read the text
			final String text = toString(clazz.getResourceAsStream(clazz.getSimpleName()+".sparql"));
			// Get prefixList by Regex
			String prefixes;
			// DOTALL lets "." span line breaks. Because (.*) is greedy, repeated markers capture
			// from the first "begins" to the last "ends".
			Pattern pattern = Pattern.compile("prefixList begins(.*)prefixList ends", Pattern.DOTALL);
			Matcher matcher = pattern.matcher(text);
			if (matcher.find()) {
				prefixes = (matcher.group(1));
			} else {
				prefixes = "";
			}
			// Get the content and assign
			for (final String queryName : queryNames) {
				pattern = Pattern.compile(queryName + " begins(.*)" + queryName + " ends", Pattern.DOTALL);
				matcher = pattern.matcher(text);
				if (matcher.find()) {
					final String query = matcher.group(1);
					final Field f = clazz.getField(queryName);
					f.setAccessible(true);
					// Sub-queries are kept without prefixes so they can be embedded in a full
					// query that already carries them; for example, locateQuery gets the prefixes
					// but typesSubQuery does not.
					if (!queryName.endsWith("SubQuery")) {
						f.set(null, prefixes + query);
					} else {
						f.set(null, query);
					}

				} else {
					throw new RuntimeException(String.format("Query %s is not found for class %s", queryName, clazz.getSimpleName()));
				}
			}
		} catch (final IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (final NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (final IllegalArgumentException e) {
			throw new RuntimeException(e);
		}
	}

	private static String toString(final InputStream stream) {
		try {
			if (stream == null) {
				return ""; //$NON-NLS-1$
			}
			final BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8")); //$NON-NLS-1$
			final StringBuilder sb = new StringBuilder();
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
					// re-instate line feed
					sb.append('\n');
				}
			} finally {
				stream.close();
			}
			// Trimming removes whitespace only at the start and end of the whole text; the
			// captured query bodies keep their own surrounding whitespace.
			return sb.toString().trim();
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}

	static {
		// This runs after the field declarations, which have no initializers, so the values
		// assigned here are not overwritten.
		load(Queries.class);
	};
}
