// Stand-in for the impact analysis engine's data provider contract: supplies elements and their links.
package com.ibm.xtools.impactanalysis.impact.provider;

import com.ibm.xtools.impactanalysis.common.ICommonFilters;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IAnalysisDataProvider2 {

	void init(Map<String, ?> params) throws AnalysisServicesException;

	List<IResultAnalysisTool> getAllTools(boolean isDistributed) throws AnalysisServicesException;

	List<IResultAnalysisElement> getElementDetails(Set<String> uris) throws AnalysisServicesException;

	List<IResultAnalysisRelation> getIncomingElements(Set<String> objects, ICommonFilters filter, boolean unused)
			throws AnalysisServicesException;

	List<IResultAnalysisRelation> getOutgoingElements(Set<String> subjects, ICommonFilters filter, boolean unused)
			throws AnalysisServicesException;

	List<Map<String, String>> getAllViewModels(String projectArea) throws AnalysisServicesException;

	Collection<ITypeTreeResult> computeTypeTree(Set<String> artifactSet, ICommonFilters filter);
}
