// Stand-in for the application server's JSON entity: JSON text as an HTTP entity, written from JSON objects/arrays/RDF and parsed back on demand.
package com.ibm.team.jfs.app.resource.entity;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.json.IJSONSerializable;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class JSONEntity extends StringEntity {

	private static final String JSON = "application/json"; //$NON-NLS-1$

	private final String text;

	private JSONEntity(String text, String contentType) {
		super(text, StandardCharsets.UTF_8);
		this.text = text;
		setContentType(contentType == null ? JSON : contentType);
	}

	/** Buffers the JSON text of a received entity. */
	public JSONEntity(HttpEntity entity) throws IOException {
		this(entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8), JSON); //$NON-NLS-1$
	}

	/** The parsed content: a JSONObject or a JSONArray, or null when there is no content. */
	public Object getJSON() throws IOException {
		if (text.trim().isEmpty()) {
			return null;
		}
		return JSONObject.parseAny(new StringReader(text));
	}

	public JSONArray getJSONArray() throws IOException {
		return (JSONArray) getJSON();
	}

	public static Object getJSON(HttpRequest request) throws IOException {
		HttpEntity entity = request instanceof HttpEntityEnclosingRequest ? ((HttpEntityEnclosingRequest) request).getEntity() : null;
		return new JSONEntity(entity).getJSON();
	}

	public static Object getJSON(HttpResponse response) throws IOException {
		return new JSONEntity(response.getEntity()).getJSON();
	}

	public static JSONEntity createJSONEntity(IJSONSerializable json) throws IOException {
		return createJSONEntity(json, JSON);
	}

	public static JSONEntity createJSONEntity(JSONObject json) throws IOException {
		return createJSONEntity(json, JSON);
	}

	public static JSONEntity createJSONEntity(JSONArray json) throws IOException {
		return createJSONEntity(json, JSON);
	}

	public static JSONEntity createJSONEntity(JSONArray json, String contentType) throws IOException {
		return createJSONEntity((IJSONSerializable) json, contentType);
	}

	/** The model in RDF/JSON: subjects to predicates to arrays of value objects. */
	public static JSONEntity createJSONEntity(Model model) {
		return new JSONEntity(new String(RdfFormats.write(model, null, JSON), StandardCharsets.UTF_8), JSON);
	}

	private static JSONEntity createJSONEntity(IJSONSerializable json, String contentType) throws IOException {
		StringWriter writer = new StringWriter();
		json.serialize(writer);
		return new JSONEntity(writer.toString(), contentType);
	}
}
