// Stand-in for the impact analysis engine's locate contract: finds the elements an analysis starts from.
package com.ibm.xtools.impactanalysis.impact.provider;

import java.util.List;
import java.util.Map;

public interface IAnalysisLocateElementsProvider {

	List<ILocateFilterDescriptor> getAvailableFilters() throws AnalysisServicesException;

	Map<String, String> getFilterDynamicList(String filterUri, Map<String, List<String>> filters) throws AnalysisServicesException;

	List<IResultAnalysisElement> locate(String pattern, boolean useTextSearch, Map<String, List<String>> filters)
			throws AnalysisServicesException;
}
