/*
 * Holds one folder's metadata in public fields that the constructor fills. It offers two views of
 * that data: a link built from the configured front-side URL, and a JSON object with one key per
 * field.
 */
package com.ibm.relm.explorer.service.folder;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.team.json.JSONObject;

public class FolderInfo {
	public String folderUUID;
	public String name;
	public String description;
	public String parentUUID;
	public String creator;
	public String owner;
	public String scope;
	public String processAreaUUID;
	
	/**
	 * Each argument goes into its matching field; the parameter order differs from the field
	 * order, with scope next to last.
	 */
	public FolderInfo(String folderUuid, String name, String description, String parentUuid, String creator, 
			String owner, String scope, String processAreaUUid) {
		this.folderUUID = folderUuid;
		this.name = name;
		this.description = description;
		this.parentUUID = parentUuid;
		this.scope = scope;
		this.creator = creator;
		this.owner = owner;
		this.processAreaUUID = processAreaUUid;
	}

	/**
	 * Joins the front URL, "relmui", the service context and the folder UUID with slashes, so
	 * front URL F, context "config" and UUID "abc" give "F/relmui/config/abc"; no segment is
	 * encoded.
	 */
	public String getResourceUri(String serviceContext) {
		RELMConfig config = RELMConfig.getInstance();
		StringBuilder sb = new StringBuilder();
		sb.append(config.getRelmFrontSideUrl());
		sb.append('/');
		sb.append("relmui");
		sb.append('/');
		sb.append(serviceContext);
		sb.append('/');
		sb.append(this.folderUUID);
		return sb.toString();
	}

	/**
	 * Each key repeats its field name, so the object is a flat copy of all eight fields.
	 */
	public JSONObject getJson() {
		JSONObject j = new JSONObject();
		j.put("folderUUID", this.folderUUID);
		j.put("name", this.name);
		j.put("scope", this.scope);
		j.put("description", this.description);
		j.put("parentUUID", this.parentUUID);
		j.put("processAreaUUID", this.processAreaUUID);
		j.put("creator", this.creator);
		j.put("owner", this.owner);
		return j;
	}

}
