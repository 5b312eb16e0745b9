package com.ibm.relm.explorer.service.query;

import com.ibm.team.json.JSONObject;

/**
 * A parameter of a saved query: its name in the query text, its class (for example "enum"), its
 * type and the label shown to the user.
 */
public class ParameterInfo {

	public String name;
	public String parameterClass;
	public String type;
	public String label;

	public ParameterInfo(String name, String parameterClass, String type, String label) {
		this.name = name;
		this.parameterClass = parameterClass;
		this.type = type;
		this.label = label;
	}

	public JSONObject getJson() {
		JSONObject json = new JSONObject();
		json.put(QueryConstants.PARAMETER_NAME, name);
		json.put(QueryConstants.PARAMETER_CLASS, parameterClass);
		json.put(QueryConstants.PARAMETER_TYPE, type);
		json.put(QueryConstants.PARAMETER_LABEL, label);
		return json;
	}
}
