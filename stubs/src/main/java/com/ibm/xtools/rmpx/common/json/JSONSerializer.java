// Stand-in for the platform's JSON writer: writes a map (with nested maps, lists and values) as JSON text with Jackson.
package com.ibm.xtools.rmpx.common.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public final class JSONSerializer {

	private JSONSerializer() {
	}

	public static void serialize(Writer writer, Map<String, Object> json, boolean indent) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		if (indent) {
			mapper.enable(SerializationFeature.INDENT_OUTPUT);
		}
		mapper.writeValue(new NonClosingWriter(writer), json);
	}

	/** Jackson closes the target when it is done; the caller's writer stays open. */
	private static final class NonClosingWriter extends java.io.FilterWriter {
		NonClosingWriter(Writer writer) {
			super(writer);
		}

		@Override
		public void close() throws IOException {
			flush();
		}
	}
}
