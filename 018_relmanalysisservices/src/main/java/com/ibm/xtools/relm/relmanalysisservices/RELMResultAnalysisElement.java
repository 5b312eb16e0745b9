/*
 * Holds one element found by a query: its URI, display name, tool and type URIs, all set at
 * construction. The view URI, both remote server values and the single type are always null.
 * Additional parameters and relations are immutable empty collections. The tool name is the
 * localized domain label.
 */
package com.ibm.xtools.relm.relmanalysisservices;

import com.ibm.xtools.impactanalysis.impact.provider.IResultAnalysisElement2;
import com.ibm.xtools.impactanalysis.impact.provider.IResultAnalysisRelation;
import com.ibm.xtools.relm.relmanalysisservices.internal.RELMCommonDomainConstants;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RELMResultAnalysisElement implements IResultAnalysisElement2{
	
	private String URI;
	private String name;
	private String tool;
	private List<String> types;
	
	public RELMResultAnalysisElement(String URI, String name, String tool, List<String> types){
		this.URI = URI;
		this.name = name;
		this.tool = tool;
		// The list is stored as given, not copied, so addType also changes the caller's list and
		// throws if that list is unmodifiable.
		this.types = types;
	}

	public String getViewURI() {
		
		return null;
	}

	@Override
	public String getURI() {
		return URI;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getRemoteServerName() {
		return null;
	}

	public String getRemoteServerURI() {
		return null;
	}

	@Override
	public String getTool() {
		return tool;
	}

	@Override
	public String getType() {
		return null;
	}

	public Map<String, String> getAditionalParams() {
		// Collections.emptyMap is immutable, so callers cannot add entries to the returned map.
		return Collections.emptyMap();
	}

	public List<IResultAnalysisRelation> getRelations() {
		return Collections.emptyList();
	}

	public String getToolName() {
		return RELMCommonDomainConstants.getDomainLabel();
	}

	public List<String> getTypes() {
		return types;
	}
	
	void addType(String typeUri) {
		types.add(typeUri);
	
	}

}
