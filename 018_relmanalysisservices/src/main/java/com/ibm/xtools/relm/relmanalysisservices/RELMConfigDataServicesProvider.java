/*
 * Supplies configuration data for impact analysis: it lists element types and link types and
 * builds a default filter from an impact definition. Each type or link comes from a helper query
 * and becomes a record with "uri" and "label" keys, and the whole list is sorted by label. Where a
 * result has no usable label, the helper derives a name from the URI. init must run first with an
 * HttpRequest under "HTTP_REQUEST", since both lookups hand the client it creates to the helper;
 * without it that client stays null.
 */
package com.ibm.xtools.relm.relmanalysisservices;

import com.hp.hpl.jena.query.ResultSet;
import com.ibm.icu.text.Collator;
import com.ibm.xtools.impactanalysis.common.ICommonFilters;
import com.ibm.xtools.impactanalysis.impact.engine.internal.definitions.ImpactDefinition;
import com.ibm.xtools.impactanalysis.impact.engine.internal.definitions.ImpactFilters;
import com.ibm.xtools.impactanalysis.impact.provider.AnalysisServicesException;
import com.ibm.xtools.impactanalysis.impact.provider.IAnalysisConfigurationDataProvider;
import com.ibm.xtools.impactanalysis.impact.provider.IResultAnalysisTool;
import com.ibm.xtools.relm.relmanalysisservices.internal.PredicateSolution;
import com.ibm.xtools.relm.relmanalysisservices.internal.RELMServicesHelper;
import com.ibm.xtools.relm.relmanalysisservices.internal.TypeSolution;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpRequest;

public class RELMConfigDataServicesProvider implements
		IAnalysisConfigurationDataProvider {

	/**
	 * Passed to ImpactFilters in generateFilter together with VAR_PREDICATE_URI as plain strings,
	 * so changing either changes what the filter receives.
	 */
	private static final String VAR_TYPE_URI = "typeUri";
	private static final String VAR_PREDICATE_URI = "predicateUri";
	
	private RELMServicesHelper helper = null;
	
	/**
	 * Set only by init and passed unchanged to every helper query; it stays null if HTTP_REQUEST
	 * is absent or is not an HttpRequest.
	 */
	private IBasicJfsClient jfsClient;
	
	/**
	 * constructor
	 */
	public RELMConfigDataServicesProvider() {
		helper = new RELMServicesHelper();
	}
	
	@Override
	public void init(Map<String, ?> params) throws AnalysisServicesException {
		// Any other value under this key, including none, is ignored and leaves any earlier client
		// in place.
		Object httpRequest = params.get("HTTP_REQUEST");
		if (httpRequest instanceof HttpRequest) {
			this.jfsClient = JfsBasicClient.create((HttpRequest)httpRequest);
		}
	}

	@Override
	public List<Map<String, String>> getElementTypes(String domainUri) throws AnalysisServicesException {
		
		ResultSet result =  helper.getAllElementTypesForTools(jfsClient, domainUri);
		List<Map<String, String>> returnedRes = new ArrayList<Map<String,String>>();
		
		while (result.hasNext() ) {
			TypeSolution soln = new TypeSolution(result.next());
			String uri = soln.typeUri();
			String name = soln.typeLabel();
			// A label that is null, empty or only whitespace, for example "  ", counts as missing
			// and is replaced by a name the helper derives from the type URI.
			if (name == null || name.trim().length() == 0 )
				name = RELMServicesHelper.createNameFromUri(uri);
			returnedRes.add ( buildSimpleRecord(uri, name));
		}
		sort(returnedRes);
		return returnedRes;
	}

	/**
	 * sort the input list ascending by "label"
	 * @param list
	 */
	private void sort(List<Map<String, String>> list) {
		// Collator.getInstance follows the default locale's rules rather than raw char codes, so
		// "apple" sorts before "Banana", whereas String.compareTo would put "Banana" first.
		final Collator collator = Collator.getInstance();
		Collections.sort(list, new Comparator<Map<String,String>>() {
			@Override
			public int compare(Map<String, String> object1,
					Map<String, String> object2) {
				String label1 = object1.get("label");
				String label2 = object2.get("label");		
				return collator.compare(label1, label2);
			}
		});
			
	}

	@Override
	public List<Map<String, String>> getGeneralLinksTypes() {
		// Collections.emptyList is immutable, so callers cannot add to this result.
		List<Map<String, String>> returnedRes = Collections.<Map<String, String>>emptyList();
		return returnedRes;
	}

	@Override
	public List<Map<String, String>> getLinksTypes(String providerURI) throws AnalysisServicesException {
		ResultSet result =  helper.getAllLinkTypesForTools(jfsClient, providerURI);
		List<Map<String, String>> returnedRes = new ArrayList<Map<String,String>>();
		
		while (result.hasNext() ) {
			PredicateSolution soln = new PredicateSolution(result.next());
			String uri = soln.predicateUri();
			String name = soln.predicateLabel();
			// Same fallback as for element types: blank predicate labels get a name derived from
			// the URI.
			if (name == null || name.trim().length() == 0 )
				name = RELMServicesHelper.createNameFromUri(uri);
			returnedRes.add ( buildSimpleRecord(uri, name));
		}
		
		sort(returnedRes);
		return returnedRes;
	}

	/**
	 * Each record holds exactly the keys "uri" and "label"; sort reads "label", so renaming that
	 * key here breaks the ordering.
	 */
	private Map<String, String> buildSimpleRecord(String URI, String label) {
		Map<String, String> record = new HashMap<String, String>(2);
		record.put("uri", URI);
		record.put("label", label);
		return record;
	}


	/**
	 * Generate the default filter object
	 */
	@Override
	public ICommonFilters generateFilter(ImpactDefinition definition,
			Map<String, IResultAnalysisTool> toolsMap)
			throws AnalysisServicesException {
		// The first argument is an empty string and the two variable names come from the constants
		// above, while the tools map and the definition's impact profile are passed through
		// unchanged.
		ImpactFilters returnFilter = new ImpactFilters("",
				VAR_TYPE_URI, VAR_PREDICATE_URI, toolsMap, definition.getImpactProfile());
		// the inter links filter is always an empty string
		returnFilter.setInterLinksFilter("");
		return returnFilter;
	}

}
