// Stand-in for the application server's JSON array: a list that parses and writes JSON text.
package com.ibm.team.json;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

@SuppressWarnings({ "rawtypes", "serial" })
public class JSONArray extends ArrayList implements IJSONSerializable {

	public JSONArray() {
		super();
	}

	public JSONArray(int initialCapacity) {
		super(initialCapacity);
	}

	/** Parses JSON text that holds an array. */
	public static JSONArray parse(Reader reader) throws IOException {
		Object value = JSONText.parse(reader);
		if (!(value instanceof JSONArray)) {
			throw new JSONException("JSON text is not an array"); //$NON-NLS-1$
		}
		return (JSONArray) value;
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
