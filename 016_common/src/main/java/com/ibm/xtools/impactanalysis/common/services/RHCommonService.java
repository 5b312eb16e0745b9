/*
 * Queries the JFS SPARQL service for elements whose foaf:page resource has the publisher
 * application/x-rhelt-1.0 and the given project area as its resource context. The result holds one
 * binding map per element with its short name, URI and optional parent, sorted by short name.
 * Before the project area goes inside an IRI reference, encodeIri percent-encodes the characters
 * that could end or break that reference.
 */
package com.ibm.xtools.impactanalysis.common.services;

import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.sparql.IJfsSparqlService;
import com.ibm.xtools.rmps.frontservice.common.sparql.IResultBinding;
import com.ibm.xtools.rmps.frontservice.common.sparql.ISparqlQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RHCommonService {
	/**
	 * Only the first three patterns are followed by this separator; the later patterns are joined
	 * without one.
	 */
	private static final String NL = System.getProperty("line.separator");
	
	IBasicJfsClient jfsClient;
	IJfsSparqlService sparqlService;

	public RHCommonService(IBasicJfsClient jfsClient) {
		this.jfsClient = jfsClient;
		this.sparqlService = jfsClient.getJfsSparqlService();
	}

	public List<Map<String, IResultBinding>> getAllELTs(String viewURI, String projectArea) {

		Map<String, String> prefixes = new HashMap<String, String>();
		prefixes.put("rmpsIndex", "http://jazz.net/xmlns/rmps/index/1.0/");
		prefixes.put("foaf", "http://xmlns.com/foaf/0.1/");
		prefixes.put("xsd", "http://www.w3.org/2001/XMLSchema#");
		prefixes.put("jfs", "http://jazz.net/xmlns/foundation/1.0/");
		prefixes.put("RDF", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
		prefixes.put("dcterms", "http://purl.org/dc/terms/");
		prefixes.put("fn", "http://www.w3.org/2005/xpath-functions#");
		prefixes.put("rdfs", "http://www.w3.org/2000/01/rdf-schema#");
		prefixes.put("rhAppInfo",
				"http://jazz.net/xmlns/rh/appInfo/1.0/");
		prefixes.put("rh", "http://ibm.com/rh/ref/1.0/");
		prefixes.put("rhld", "http://ibm.com/rh/ld/1.0/");
		
		List<String> paramters = new ArrayList<String>();
		paramters.add("?shortName");
		paramters.add("?elementUri");
		paramters.add("?parent");
		
		StringBuffer wherebf = new StringBuffer();
		wherebf.append("?elementUri foaf:page ?f.").append(NL);
		wherebf.append("?f dcterms:publisher \"application/x-rhelt-1.0\".").append(NL);
		// String.valueOf turns a null project area into the text null, so encodeIri never receives
		// null.
		wherebf.append("?f jfs:resourceContext <"+encodeIri(String.valueOf(projectArea))+">.").append(NL);
		wherebf.append("?elementUri foaf:name ?shortName.");
		// An element must have an ELT_E value to match, although ?elt_e is not selected.
		wherebf.append("?elementUri rhld:ELT_E ?elt_e.");
		// Because of OPTIONAL, elements without a parent are still returned, just with no parent
		// binding.
		wherebf.append("OPTIONAL {?elementUri rh:parent ?parent.}");
		String orderBy = "?shortName\r\n";
		ISparqlQuery query = sparqlService.createSparqlQuery(prefixes, paramters, wherebf.toString(), orderBy, -1, true, null);
		List<Map<String, IResultBinding>> result = sparqlService.executeSelectSparqlQuerySync(query);


		return result;
	}

	/**
	 * Every char at or below space, and each of <>"{}|^`\, becomes %XX with two uppercase hex
	 * digits. All other chars, non-ASCII included, pass through unchanged. For example, a b>c
	 * becomes a%20b%3Ec.
	 */
	private static String encodeIri(String iri) {
		StringBuilder sb = new StringBuilder(iri.length());
		for (int i = 0; i < iri.length(); i++) {
			char c = iri.charAt(i);
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
				sb.append(String.format("%%%02X", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
