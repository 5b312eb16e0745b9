/*
 * Finds elements matching a pattern by running a SPARQL query through the shared helper and JFS
 * client, and turns each result row into an analysis element. When text search is requested, a
 * text search runs first and its hits are passed into the query as well. No filters are offered:
 * both filter methods return new empty collections.
 */
package com.ibm.xtools.relm.relmanalysisservices;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.ibm.xtools.impactanalysis.impact.provider.AnalysisServicesException;
import com.ibm.xtools.impactanalysis.impact.provider.IAnalysisLocateElementsProvider;
import com.ibm.xtools.impactanalysis.impact.provider.ILocateFilterDescriptor;
import com.ibm.xtools.impactanalysis.impact.provider.IResultAnalysisElement;
import com.ibm.xtools.relm.relmanalysisservices.internal.RELMServicesHelper;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsSystemBasicClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RELMLocateServiceProvider implements
		IAnalysisLocateElementsProvider {

	RELMServicesHelper helper = new RELMServicesHelper();

	/**
	 * One client is created per provider instance and reused by every locate call.
	 */
	private IBasicJfsClient jfsClient = JfsSystemBasicClient.create();

	public List<ILocateFilterDescriptor> getAvailableFilters()
			throws AnalysisServicesException {
		return new ArrayList<ILocateFilterDescriptor>();
	}

	public Map<String, String> getFilterDynamicList(String filterURI,
			Map<String, List<String>> filters) throws AnalysisServicesException {
		return new HashMap<String, String>();
	}

	public List<IResultAnalysisElement> locate(String pattern,
			boolean useTextSearch, Map<String, List<String>> filters)
			throws AnalysisServicesException {
		ResultSet resultset = null;
		// With text search on, the helper's text-search hits go into the SPARQL variant together
		// with the pattern and filters; otherwise the query uses only the pattern and filters.
		if (useTextSearch){
			List<String> elementsFoundInSearch = helper.locateLucine(pattern, filters);
			resultset = helper.locateSparql(jfsClient, pattern, filters,
					elementsFoundInSearch);
			
		}else {
			resultset = helper.locateSparql(jfsClient, pattern, filters);
		}
		List<IResultAnalysisElement> finalResult = new LinkedList<IResultAnalysisElement>();

		// Each query solution becomes exactly one element, added in the order the result set
		// yields them.
		while (resultset.hasNext()) {
			final QuerySolution soln = resultset.next();
			IResultAnalysisElement element = helper.createElement(soln);
			finalResult.add(element);
		}

		return finalResult;

	}

}
