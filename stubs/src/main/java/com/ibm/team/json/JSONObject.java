// Stand-in for the application server's JSON object: a map that parses and writes JSON text.
package com.ibm.team.json;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;

@SuppressWarnings({ "rawtypes", "serial" })
public class JSONObject extends HashMap implements IJSONSerializable {

	public JSONObject() {
		super();
	}

	/** Parses JSON text that holds an object. */
	public static JSONObject parse(Reader reader) throws IOException {
		Object value = JSONText.parse(reader);
		if (!(value instanceof JSONObject)) {
			throw new JSONException("JSON text is not an object"); //$NON-NLS-1$
		}
		return (JSONObject) value;
	}

	/** Parses JSON text that holds any value: a JSONObject, JSONArray, String, Number, Boolean or null. */
	public static Object parseAny(Reader reader) throws IOException {
		return JSONText.parse(reader);
	}

	@Override
	public void serialize(Writer writer) throws IOException {
		serialize(writer, false);
	}

	@Override
	public void serialize(Writer writer, boolean verbose) throws IOException {
		JSONText.write(writer, this, verbose);
	}

	@Override
	public String toString() {
		return toString(false);
	}

	/** @return the JSON text, indented when verbose */
	public String toString(boolean verbose) {
		return JSONText.toText(this, verbose);
	}
}
