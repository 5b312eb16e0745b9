/*
 * Base class for wrappers around one SPARQL result row, which subclasses read by variable name. A
 * literal becomes its lexical string. A resource becomes either its full URI or, in presentable
 * form, its last URI segment. A variable holding several values can also be read as a list split
 * on asterisks.
 */
package com.ibm.xtools.relm.relmanalysisservices.internal;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.rdf.model.RDFNode;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public abstract class AbstractSolution {

	/**
	 * StringTokenizer treats each character of this string as a delimiter and skips empty tokens,
	 * so any '*' splits the text: "a**b" gives [a, b], and so does "a*b".
	 */
	public static final String TOKEN_SEPERATOR = "**";

	protected final QuerySolution soln;

	protected AbstractSolution(QuerySolution soln) {
		this.soln = soln;
	}

	protected String getQueryNodeAsString(RDFNode node, boolean presentable) {
		if (node == null) {
			return null;
		}

		if (node.isLiteral()) {
			return node.asLiteral().getString();
		} else if (node.isResource() || node.isURIResource()) {
			if (presentable) {
				return getLastPart(node.toString());
			} else {
				return node.asResource().toString();
			}
		}
		return null;
	}

	private String getLastPart(String value) {
		if (value == null) {
			return null;
		}
		String nodeStr = value;
		// First looking for the # part in an RDF node.
		int indexOfHash = nodeStr.lastIndexOf('#');
		nodeStr = nodeStr.substring(indexOfHash + 1);
		// Now look for the last '/' character.
		indexOfHash = nodeStr.lastIndexOf('/');
		nodeStr = nodeStr.substring(indexOfHash + 1);
		return nodeStr;
	}

	protected String getQueryNodeAsString(final String parameterName) {
		return getQueryNodeAsString(soln.get(parameterName), false);
	}

	protected List<String> getQueryNodeAsListOfString(final String parameterName) {
		List<String> types = new ArrayList<String>();
		String elementTypes = getQueryNodeAsString(parameterName);
		// An unbound or non-literal, non-resource variable yields an empty list rather than null.
		if (elementTypes != null) {
			StringTokenizer tokenizer = new StringTokenizer(elementTypes,
					TOKEN_SEPERATOR);
			while (tokenizer.hasMoreElements()) {
				types.add((String) tokenizer.nextElement());
			}
			return types;
		}
		return types;
	}

}
