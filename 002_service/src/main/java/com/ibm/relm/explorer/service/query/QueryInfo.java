/*
 * Holds a stored query's metadata and SPARQL text and turns it into JSON or a front-side resource
 * URI. Both constructors leave parameters non-null, so getJson loops over it without a check.
 */
package com.ibm.relm.explorer.service.query;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.util.ArrayList;

public class QueryInfo {

	public String id;
	public String name;
	public String owner;
	public String scope;
	public String sparql;
	public String description;
	public String parentUUID;
	public ArrayList<ParameterInfo> parameters;
	
	public QueryInfo(String id, String name, String owner, String scope, String sparql, String description, String parentUUID, final ArrayList<ParameterInfo> parameters) {
		this.id = id;
		this.name = name;
		this.owner = owner;
		this.scope = scope;
		this.description = description;
		this.sparql = sparql;
		this.parentUUID = parentUUID;
		// A non-null list is stored as given, so later changes through the caller's reference show
		// up here.
		this.parameters = parameters == null ? new ArrayList<ParameterInfo>() : parameters;
	}
	
	public QueryInfo() {
		id = null;
		name = null;
		owner = null;
		scope = null;
		description = null;
		sparql = null;
		parentUUID = null;
		parameters = new ArrayList<ParameterInfo>();
	}
	
	/**
	 * Gives the configured front-side URL followed by /relmui/query/ and the id; a null URL or id
	 * appears as the text "null".
	 */
	public String getResourceUri() {
		RELMConfig config = RELMConfig.getInstance();
		return new StringBuilder(String.valueOf(config.getRelmFrontSideUrl()))
			.append('/').append("relmui")
			.append('/').append("query")
			.append('/').append(id)
			.toString();
	}
	public JSONObject getJson(boolean includeSparql) {

		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("name", name);
		// The shared flag is true only for a scope equal to "shared" ignoring case; null or other
		// scopes give false.
		json.put("shared",  "shared".equalsIgnoreCase(scope));
		json.put("description",  description);
		json.put("owner",  owner);
		json.put("parentUUID", parentUUID);
		
		JSONArray jsonParams = new JSONArray();
		for(ParameterInfo parameter : parameters){
			jsonParams.add(parameter.getJson());
		}
		json.put(QueryConstants.PARAMETERS, jsonParams);
		
		// The SPARQL text is included only on request, which keeps listings small.
		if(includeSparql){
			json.put("sparql", sparql);
		}
		
		return json;
	}
	
}
