// Stand-in for the impact analysis engine's configuration data contract: element types, link types and filters.
package com.ibm.xtools.impactanalysis.impact.provider;

import com.ibm.xtools.impactanalysis.common.ICommonFilters;
import com.ibm.xtools.impactanalysis.impact.engine.internal.definitions.ImpactDefinition;

import java.util.List;
import java.util.Map;

public interface IAnalysisConfigurationDataProvider {

	void init(Map<String, ?> params) throws AnalysisServicesException;

	List<Map<String, String>> getElementTypes(String domainUri) throws AnalysisServicesException;

	List<Map<String, String>> getGeneralLinksTypes();

	List<Map<String, String>> getLinksTypes(String providerUri) throws AnalysisServicesException;

	ICommonFilters generateFilter(ImpactDefinition definition, Map<String, IResultAnalysisTool> toolsMap)
			throws AnalysisServicesException;
}
