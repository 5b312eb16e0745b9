/*
 * Describes a tool for impact analysis. The URI, name, remote server name and URI, and ID are
 * fixed at construction. Extra string parameters go into a map that can change.
 */
package com.ibm.xtools.relm.relmanalysisservices;

import com.ibm.xtools.impactanalysis.impact.provider.IResultAnalysisTool;

import java.util.HashMap;
import java.util.Map;

public class RELMResultAnalysisTool implements IResultAnalysisTool {

	private String URI;
	private String name;
	private String remoteServerName;
	private String remoteServerURI;
	private String ID;
	private Map<String, String> params;

	public RELMResultAnalysisTool(String URI, String name,
			String remoteServerName, String remoteServerURI, String ID) {
		this.URI = URI;
		this.name = name;
		this.remoteServerName = remoteServerName;
		this.remoteServerURI = remoteServerURI;
		this.ID = ID;
		// The map starts empty, and addParamter overwrites any earlier value stored for the same
		// key.
		params = new HashMap<String, String>();
	}

	/** set an additional parameter of this tool */
	public void addParamter(String key, String value) {
		params.put(key, value);
	}

	public String getURI() {
		return URI;
	}

	public String getName() {
		return name;
	}

	public String getRemoteServerName() {
		return remoteServerName;
	}

	public String getRemoteServerURI() {
		return remoteServerURI;
	}

	public String getID() {
		return ID;
	}

	public Map<String, String> getAditionalParams() {
		// This returns the live map, so changes made by a caller show up in later calls.
		return params;
	}

}
