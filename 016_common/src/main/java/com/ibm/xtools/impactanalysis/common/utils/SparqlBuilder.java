package com.ibm.xtools.impactanalysis.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the text of a SPARQL SELECT query step by step: prefixes, the projection, then the
 * patterns of the WHERE clause in the order they are added.
 */
public class SparqlBuilder {

	private static final String RDF_NAMESPACE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$

	private static final String RDFS_NAMESPACE = "http://www.w3.org/2000/01/rdf-schema#"; //$NON-NLS-1$

	private final List<String> prefixes = new ArrayList<String>();

	private String select = "SELECT *"; //$NON-NLS-1$

	private final StringBuilder where = new StringBuilder();

	private int depth = 1;

	/**
	 * @return the reference to the named variable, e.g. "?type" for "type"
	 */
	public static String varRef(String name) {
		return "?" + name; //$NON-NLS-1$
	}

	/**
	 * @return the URI written as an IRI reference, e.g. "&lt;http://a/b&gt;"
	 */
	public static String iri(String uri) {
		return "<" + uri + ">"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public SparqlBuilder prefix(String prefix, String namespace) {
		String declaration = "PREFIX " + prefix + ": " + iri(namespace); //$NON-NLS-1$ //$NON-NLS-2$
		if (!prefixes.contains(declaration)) {
			prefixes.add(declaration);
		}
		return this;
	}

	public SparqlBuilder rdfPrefix() {
		return prefix("rdf", RDF_NAMESPACE); //$NON-NLS-1$
	}

	public SparqlBuilder rdfsPrefix() {
		return prefix("rdfs", RDFS_NAMESPACE); //$NON-NLS-1$
	}

	public SparqlBuilder selectDistinct(String... varRefs) {
		StringBuilder sb = new StringBuilder("SELECT DISTINCT"); //$NON-NLS-1$
		for (String varRef : varRefs) {
			sb.append(' ').append(varRef);
		}
		select = sb.toString();
		return this;
	}

	public SparqlBuilder triple(String subject, String predicate, String object) {
		return line(subject + " " + predicate + " " + object + " ."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public SparqlBuilder typeTriple(String subject, String type) {
		return triple(subject, "a", type); //$NON-NLS-1$
	}

	public SparqlBuilder optTriple(String subject, String predicate, String object) {
		return line("OPTIONAL { " + subject + " " + predicate + " " + object + " . }"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	public SparqlBuilder isUriFilter(String varRef) {
		return line("FILTER(isURI(" + varRef + "))"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public SparqlBuilder isBlankFilter(String varRef) {
		return line("FILTER(isBlank(" + varRef + "))"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Opens a group; patterns added up to {@link #union()} or {@link #endBlock()} belong to it.
	 */
	public SparqlBuilder block() {
		line("{"); //$NON-NLS-1$
		depth++;
		return this;
	}

	/**
	 * Closes the current group and opens the next alternative of a UNION.
	 */
	public SparqlBuilder union() {
		depth--;
		line("} UNION {"); //$NON-NLS-1$
		depth++;
		return this;
	}

	public SparqlBuilder endBlock() {
		depth--;
		return line("}"); //$NON-NLS-1$
	}

	/**
	 * Adds the text as it is to the WHERE clause, e.g. a VALUES block.
	 */
	public SparqlBuilder rawString(String text) {
		return line(text);
	}

	private SparqlBuilder line(String text) {
		for (int i = 0; i < depth; i++) {
			where.append('\t');
		}
		where.append(text).append('\n');
		return this;
	}

	/**
	 * @return the query text
	 */
	public String build() {
		StringBuilder sb = new StringBuilder();
		for (String declaration : prefixes) {
			sb.append(declaration).append('\n');
		}
		sb.append(select).append('\n');
		sb.append("WHERE {\n"); //$NON-NLS-1$
		sb.append(where);
		sb.append("}\n"); //$NON-NLS-1$
		return sb.toString();
	}

}
