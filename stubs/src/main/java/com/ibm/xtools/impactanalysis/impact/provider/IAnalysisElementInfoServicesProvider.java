// Stand-in for the impact analysis engine's element info contract: properties and images of elements.
package com.ibm.xtools.impactanalysis.impact.provider;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IAnalysisElementInfoServicesProvider {

	void init(Map<String, ?> params) throws AnalysisServicesException;

	Map<String, List<Map<String, String>>> calculateProperties(List<String> allRequestedUris, Set<String> requestedProperties);

	Map<String, List<Map<String, String>>> calculateProperties(List<String> allRequestedUris, Map<String, String> workspaceUris,
			Set<String> requestedProperties);

	void serviceGetProperties(List<String> allRequestedUris, Map<String, String> workspaceUris, Set<String> requestedProperties);

	IInfoElement getImage(String uri);
}
