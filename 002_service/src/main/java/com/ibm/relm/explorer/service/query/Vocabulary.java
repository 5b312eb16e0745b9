/*
 * Keeps one process-wide table that maps vocabulary prefixes to namespace URIs and translates in
 * both directions. The table is filled once, when the class is first used: a fixed set of defaults
 * goes in first, then entries fetched from the LQE vocabulary service, which replace defaults that
 * use the same prefix. Once filled, the sorted prefix list and the namespace list are frozen as
 * unmodifiable snapshots, and no code here changes the map again. Prefix-to-namespace lookup is a
 * direct map read. Namespace-to-prefix lookup scans the prefixes in alphabetical order.
 */
package com.ibm.relm.explorer.service.query;

import com.ibm.relm.lqe.LqeSparqlService;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsGetRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsSystemBasicClient;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public class Vocabulary {

	// Eager initialisation means the constructor, including its network call to LQE, runs during
	// class initialisation. If that call fails, only the default vocabularies remain.
	private static Vocabulary _instance = new Vocabulary();
	private HashMap<String, String> _vocabularies = new HashMap<String, String>();
	
	// same information, two data structures
	private List<String> _prefixes;
	// Built from the map's values in HashMap iteration order, so it does not line up
	// index-by-index with _prefixes. It repeats a namespace once for each prefix that maps to it.
	private List<String> _namespaces;

	
	public static Vocabulary getInstance() {
		return _instance;
	}
	
	public final List<String> getPrefixes() {
		return _prefixes;
	}
	
	public final List<String> getNamespaces() {
		return _namespaces;
	}
	
	public String getNamespaceForPrefix(final String prefix) {
		return _vocabularies.get(prefix);
	}
	
	public String getPrefixForNamespace(final String namespace) {
		// Because the scan follows the sorted prefix list, the alphabetically first prefix wins
		// when several prefixes share one namespace. The comparison ignores case.
		Iterator it     = getPrefixes().iterator();
		
		while (it.hasNext()) {
			String prefix = (String) it.next();
			String ns     = (String) _vocabularies.get(prefix);
			
			if(ns.equalsIgnoreCase(namespace)) {
				return prefix;
			}
		}
		// Reached when no stored namespace matches, including when namespace is null.
		return null;
		
	}

	// The static defaults must be loaded before LQE so that LQE entries override them. Both lists
	// are derived only after the map is complete.
	private Vocabulary() {
	    _initVocabulariesWithStatic();
	    _initVocabulariesWithLQE();
	    
		List<String> prefixes = new ArrayList<String>(_vocabularies.keySet());

		// sort list of prefixes
		Collections.sort(prefixes);
		
		// Both lists wrap fresh copies, so callers can read them but cannot change them.
		_prefixes   = Collections.unmodifiableList(prefixes);
		_namespaces = Collections.unmodifiableList(new ArrayList<String>(_vocabularies.values()));
	}
	

	
	private void _initVocabulariesWithStatic() {
		// default vocabularies
		_vocabularies.put("dcterms",      "http://purl.org/dc/terms/");
		_vocabularies.put("rdf",          "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
		_vocabularies.put("rdfs",         "http://www.w3.org/2000/01/rdf-schema#");
		_vocabularies.put("xsd",          "http://www.w3.org/2001/XMLSchema#");
		_vocabularies.put("ldp",          "http://www.w3.org/ns/ldp#"); 
		_vocabularies.put("oslc",         "http://open-services.net/ns/core#");
		_vocabularies.put("oslc_am",      "http://open-services.net/ns/am#");
		_vocabularies.put("oslc_asset",   "http://open-services.net/ns/asset#");
		_vocabularies.put("oslc_cm",      "http://open-services.net/ns/cm#");
		_vocabularies.put("oslc_qm",      "http://open-services.net/ns/qm#");
		_vocabularies.put("oslc_rm",      "http://open-services.net/ns/rm#");
		_vocabularies.put("oslc_config",  "http://open-services.net/ns/config#");
		_vocabularies.put("rtc_cm",       "http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/");
		_vocabularies.put("rqm_qm",       "http://jazz.net/ns/qm/rqm#");
		_vocabularies.put("pd",           "http://jazz.net/ns/pd#");
		_vocabularies.put("pd_ext",       "http://jazz.net/ns/pd/extensions#");
		_vocabularies.put("dm_diagram",   "http://jazz.net/ns/dm/diagram#");
		_vocabularies.put("dm_document",  "http://jazz.net/ns/dm/document#");
		_vocabularies.put("dm_linktypes", "http://jazz.net/ns/dm/linktypes#");
		_vocabularies.put("foaf",         "http://xmlns.com/foaf/0.1/");
		_vocabularies.put("prov",         "http://www.w3.org/ns/prov#");

	}
	
	
	private void _initVocabulariesWithLQE() {
	    // Adds more prefix<->namespace from LQE vocabulary REST service
	    try {
	        LqeSparqlService.LqeEndpoints lqeEndPoints = LqeSparqlService.getLqeEndpoints();
            if (lqeEndPoints != null && lqeEndPoints.sparql != null) {
                String sparqlEndPoint = lqeEndPoints.sparql;
                // The vocabulary URL replaces the last path segment of the SPARQL endpoint. For
                // example, "/lqe/sparql" becomes "/lqe/vocabulary". A slash found only at index 0,
                // or no slash at all, skips the fetch.
                int lastSegmentIndex =  sparqlEndPoint.lastIndexOf('/');
                if (lastSegmentIndex > 0) {
                    String vocabularyEndPoint = sparqlEndPoint.substring(0, lastSegmentIndex+1).concat("vocabulary");
                    JfsGetRequest get = new JfsGetRequest(vocabularyEndPoint, "text/json");
                    IBasicJfsClient jfsClient = JfsSystemBasicClient.create();
                    JfsResponse response = jfsClient.execute(get);
                    // The body is decoded as UTF-8 whatever charset the response declares. The
                    // finally block closes the reader even when parsing throws.
                    InputStreamReader reader = new InputStreamReader(response.getResponseBodyAsStream(), "UTF-8");
                    JSONArray json;
                    try {
                        json = JSONArray.parse(reader);
                    } finally {
                        reader.close();
                    }
                    if (json !=null) {
                        // Each array element is read as an object with a "prefix" array and an
                        // "ns" string, and every prefix in that array is mapped to the same
                        // namespace.
                        for (int i = 0; i < json.size(); i++) {
                            final JSONObject one = (JSONObject)json.get(i);
                            final JSONArray prefixes = (JSONArray)one.get("prefix");
                            final String namespace = (String)one.get("ns");
                            for (int j = 0; j < prefixes.size(); j++) {
                                final String prefix = (String)prefixes.get(j);
                                // put overwrites any earlier mapping, whether it came from the
                                // static defaults or an earlier LQE entry.
                                _vocabularies.put(prefix, namespace);
                            }
                        }
                    }
                }
            }     
	    } catch (IOException e) {
	        // some problem, nothing to do here
	    } catch (JfsException e) {
	        // request to LQE failed, keep the static vocabularies
	    }
	}

}
