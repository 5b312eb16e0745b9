package com.ibm.xtools.relm.relmanalysisservices.internal;

import com.hp.hpl.jena.sparql.util.FmtUtils;
import com.ibm.xtools.impactanalysis.common.ICommonFilters;
import com.ibm.xtools.impactanalysis.common.utils.SparqlBuilder;

import java.util.List;
import java.util.Set;

/**
 * All SPARQL queries relevant here
 */
class SparqlQueries {

	private SparqlQueries() {
	}

	public static String outboundVersionUriLinkQueryNoTypes(Set<String> subjects, ICommonFilters filters) {
		// Templates come from Queries. String.replace swaps every occurrence of each
		// $-placeholder.
		String subQuery = constructUnionSubQuery(subjects, Queries.outboundVersionUriLinkSubQuery, "$sourceUri");
		return Queries.outboundLinkQueryNoTypes.replace("$outboundLinkSubQuery", subQuery)
				.replace("$additionalFilters", getFilters(filters));
	}
	
	public static String outboundConceptUriLinkQueryNoTypes(Set<String> subjects, ICommonFilters filters) {
		String subQuery = constructUnionSubQuery(subjects, Queries.outboundConceptUriLinkSubQuery, "$sourceUri");
		return Queries.outboundLinkQueryNoTypes.replace("$outboundLinkSubQuery", subQuery)
				.replace("$additionalFilters", getFilters(filters));
	}

	public static String outboundLinkQueryNoTypes(Set<String> subjects, ICommonFilters filters) {
		String subQuery = constructUnionSubQuery(subjects, Queries.outboundLinkSubQuery, "$sourceUri");
		return Queries.outboundLinkQueryNoTypes.replace("$outboundLinkSubQuery", subQuery)
				.replace("$additionalFilters", getFilters(filters));
	}

	public static String simpleUselessQuery(String subject, ICommonFilters filters) {
		return Queries.simpleUselessQuery.replace("$subject", iriContent(subject));
	}

	public static String simpleUselessUnionQuery(Set<String> subjects, ICommonFilters filters) {
		String subQuery = constructUnionSubQuery(subjects, Queries.simpleUselessUnionSubQuery, "$subjectUri");
		return Queries.simpleUselessUnionQuery.replace("$subQuery", subQuery);
	}

	public static String typesQuery(Set<String> subjects) {
		String subQuery = constructUnionSubQuery(subjects, Queries.typesSubQuery, "$sourceUri");
		return Queries.typesQuery.replace("$typesSubQuery", subQuery);
	}

	// constructs the actual subquery by joining the subquery for each value with UNION
	private static String constructUnionSubQuery(Set<String> values, String subQuery, String replaceTag) {
		// An empty set gives an empty string, so the placeholder simply disappears. Two values
		// give "\t{\n" + sub(a) + "\t} UNION {\n" + sub(b) + "\t}\n", in the set's iteration
		// order.
		StringBuffer sb = new StringBuffer();
		if (values.size() > 0) {
			boolean first=true;
			for (String value : values) {
				if (first) {
					first = false;
					sb.append("\t{\n");
				} else {
					sb.append("\t} UNION {\n");
				}
				// Each value is percent-encoded before it goes in, so characters like '>' or a
				// space do not end the IRI early.
				sb.append(subQuery.replace(replaceTag, iriContent(value)));
			}
			sb.append("\t}\n");
		}
		return sb.toString();
	}

	// percent-encodes the characters that may not appear inside an IRI reference
	private static String iriContent(String uri) {
		StringBuilder sb = new StringBuilder(uri.length());
		for (char c : uri.toCharArray()) {
			// Encodes control characters, space and <>"{}|^`\ as '%' followed by two hex digits. A
			// space becomes %20 and '>' becomes %3E. Non-ASCII characters pass through unchanged.
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
				sb.append('%').append(String.format("%02X", Integer.valueOf(c)));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public static String inboundLinksNoTypesQuery(Set<String> objects, ICommonFilters filters) {
		String subQuery = constructUnionSubQuery(objects, Queries.inboundLinkSubQuery, "$objectUri");
		return Queries.inboundLinkNoTypesQuery.replace("$inboundLinkSubQuery", subQuery)
				.replace("$additionalFilters", getFilters(filters));
	}
	
	
	/**
	 * Returns an empty string for null filters. Otherwise the elements filter and the intra-links
	 * filter each go on their own tab-indented line, but only if they are non-empty.
	 */
	private static String getFilters(ICommonFilters filters) {
		StringBuffer sb = new StringBuffer();
		if (filters != null && filters.getElementsFilter().length() > 0) {
			sb.append("\t" + filters.getElementsFilter() + "\n");
		}
		if (filters != null && filters.getAllIntraLinksFilters().length() > 0) {
			sb.append("\t" + filters.getAllIntraLinksFilters() + "\n");
		}
		return sb.toString();
	}

	public static String elementDetailsQueryNoTypes(Set<String> subjects) {
		String subQuery = constructUnionSubQuery(subjects, Queries.elementDetailsSubQuery, "$sourceUri");
		return Queries.elementDetailsNoTypesQuery.replace("$elementDetailsSubQuery", subQuery);
	}
	
	
	public static String typesFoundInDomainQuery(String domainUri) {
		// The variable names "type" and "label" must match TypeSolution.VAR_TYPE_URI and
		// VAR_TYPE_LABEL.
		String typeUri = SparqlBuilder.varRef("type");
		String typeLabel = SparqlBuilder.varRef("label");
		String s = SparqlBuilder.varRef("s");

		return new SparqlBuilder()
		.rdfsPrefix()
		.selectDistinct(typeUri, typeLabel)
		.typeTriple(s, typeUri)
		.isUriFilter(s)
		.optTriple(typeUri, "rdfs:label", typeLabel)
		.build();
	}
	
	/** Returns all the predicates linking a URI resource to another URI resource or to an rdf:Seq */
	public static String predicatesFoundInDomainQuery(String domainUri) {
		// The predicate is bound to "type" so that TypeSolution can read these results the same
		// way it reads type results.
		String predicateUri = SparqlBuilder.varRef("type");
		String predicateLabel = SparqlBuilder.varRef("label");
		String s = SparqlBuilder.varRef("s");
		String o = SparqlBuilder.varRef("o");
		String bn = SparqlBuilder.varRef("bn");
		
		return new SparqlBuilder()
			.rdfPrefix()
			.rdfsPrefix()
			.selectDistinct(predicateUri, predicateLabel)
			.block()
				.triple(s, predicateUri, o)
				.isUriFilter(s)
				.isUriFilter(o)
			.union()
				.triple(s, predicateUri, bn)
				.typeTriple(bn, "rdf:Seq")
				.isUriFilter(s)
				.isBlankFilter(bn)
			.endBlock()
			.optTriple(predicateUri, "rdfs:label", predicateLabel)
		.build();
	}

	/**
	 * This query returns the type tree for a set of artifacts.
	 * This query returns multiple records by artifact URI, one for each type that the artifact type has.
	 * 
	 * Example output:
	 * 
	 * 		"artifactUri": "https://.../...#artifact_Id_123",
	 * 		"typeUri":  "http://.../uml#(jts)GenericArtifactType",
	 * 		"typeLabel": "Generic Artifact"
	 * 
	 * @param artifactSet Artifact URIs 
	 * @param filter
	 * @return the query text
	 */
	public static String getComputeTypeTreeQuery(Set<String> artifactSet, ICommonFilters filter) {
		
		SparqlBuilder builder = new SparqlBuilder();

		// These names must match the constants in TypeAndDomainSolution, which reads this query's
		// solutions.
		String artifactUri = SparqlBuilder.varRef("artifactUri");
		String typeUri = SparqlBuilder.varRef("typeUri");
		String typeLabel = SparqlBuilder.varRef("typeLabel");
		
		builder
		.rdfsPrefix()
		.selectDistinct(artifactUri, typeUri, typeLabel)
		.rawString(valuesBlock(artifactUri, artifactSet))
		.typeTriple(artifactUri, typeUri)				// Allow type tree computation
		.optTriple(typeUri, "rdfs:label", typeLabel);
		
		return builder.build();
	}

	/**
	 * Builds a VALUES block binding the given variable to each of the given URIs.
	 * 
	 * @param varRef The variable reference from {@link SparqlBuilder#varRef(String)}
	 * @param uriValues the URIs to bind
	 * @return the VALUES block
	 */
	private static String valuesBlock(String varRef, Set<String> uriValues) {
		// Unlike the UNION subqueries, URIs here are written with SparqlBuilder.iri, not
		// iriContent.
		StringBuilder sb = new StringBuilder();
		sb.append("VALUES ").append(varRef).append("{").append(' ');

		for(String uriValue : uriValues){
			sb.append(SparqlBuilder.iri(uriValue)).append(' ');
		}
		sb.append('}');
		return sb.toString();
	}

	/**
	 * The elements whose name matches the pattern, and the given elements. In the pattern '*'
	 * stands for any characters and '?' for one; every other character matches itself, ignoring
	 * case, and the pattern covers the whole name.
	 */
	public static String locateQuery(String pattern, List<String> elementsToSearch) {
		StringBuilder values = new StringBuilder();
		for (String uri : elementsToSearch) {
			values.append('<').append(iriContent(uri)).append("> ");
		}
		StringBuilder namePattern = new StringBuilder("^");
		for (char c : pattern.toCharArray()) {
			if (c == '*') {
				namePattern.append(".*");
			} else if (c == '?') {
				namePattern.append('.');
			} else {
				if ("\\^$.|+()[]{}".indexOf(c) >= 0) {
					namePattern.append('\\');
				}
				namePattern.append(c);
			}
		}
		namePattern.append('$');
		return Queries.locateQuery.replace("$elementsToSearch", values)
				.replace("$namePattern", FmtUtils.stringEsc(namePattern.toString()));
	}

	public static String configurationGraphQuery(String contextConfigVersionUri) {
		// The version URI is percent-encoded the same way as the UNION values.
		return Queries.configurationGraphQuery.replace("$contextConfigVersionUri", iriContent(contextConfigVersionUri));
	}

}
