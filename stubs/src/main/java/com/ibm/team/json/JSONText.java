// Stand-in helper for the application server's JSON classes: reads and writes JSON text with Jackson's streaming API.
package com.ibm.team.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

final class JSONText {

	private static final JsonFactory FACTORY = new JsonFactory();

	private JSONText() {
	}

	/** Parses one JSON value (object, array, string, number, boolean or null) from the reader. */
	static Object parse(Reader reader) throws IOException {
		if (reader == null) {
			throw new JSONException("No JSON text to parse"); //$NON-NLS-1$
		}
		try (JsonParser parser = FACTORY.createParser(reader)) {
			JsonToken token = parser.nextToken();
			if (token == null) {
				throw new JSONException("Empty JSON text"); //$NON-NLS-1$
			}
			return read(parser, token);
		} catch (JsonParseException e) {
			throw new JSONException(e.getMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Object read(JsonParser parser, JsonToken token) throws IOException {
		switch (token) {
		case START_OBJECT:
			JSONObject object = new JSONObject();
			while ((token = parser.nextToken()) != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				object.put(name, read(parser, parser.nextToken()));
			}
			return object;
		case START_ARRAY:
			JSONArray array = new JSONArray();
			while ((token = parser.nextToken()) != JsonToken.END_ARRAY) {
				array.add(read(parser, token));
			}
			return array;
		case VALUE_STRING:
			return parser.getText();
		case VALUE_NUMBER_INT:
			return parser.getNumberType() == JsonParser.NumberType.BIG_INTEGER ? parser.getBigIntegerValue() : (Object) Long.valueOf(parser.getLongValue());
		case VALUE_NUMBER_FLOAT:
			return Double.valueOf(parser.getDoubleValue());
		case VALUE_TRUE:
			return Boolean.TRUE;
		case VALUE_FALSE:
			return Boolean.FALSE;
		case VALUE_NULL:
			return null;
		default:
			throw new JSONException("Unexpected JSON token " + token); //$NON-NLS-1$
		}
	}

	/** Writes a map, list, string, number, boolean or null as JSON text; other values are written as their string. */
	static void write(Writer writer, Object value, boolean verbose) throws IOException {
		JsonGenerator generator = FACTORY.createGenerator(writer);
		if (verbose) {
			generator.useDefaultPrettyPrinter();
		}
		write(generator, value);
		generator.flush();
	}

	/** The JSON text of a value, indented when verbose. */
	static String toText(Object value, boolean verbose) {
		StringWriter writer = new StringWriter();
		try {
			write(writer, value, verbose);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return writer.toString();
	}

	private static void write(JsonGenerator generator, Object value) throws IOException {
		if (value == null) {
			generator.writeNull();
		} else if (value instanceof Map) {
			generator.writeStartObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				generator.writeFieldName(String.valueOf(entry.getKey()));
				write(generator, entry.getValue());
			}
			generator.writeEndObject();
		} else if (value instanceof List || value instanceof Object[]) {
			generator.writeStartArray();
			for (Object item : value instanceof List ? (List<?>) value : java.util.Arrays.asList((Object[]) value)) {
				write(generator, item);
			}
			generator.writeEndArray();
		} else if (value instanceof Boolean) {
			generator.writeBoolean(((Boolean) value).booleanValue());
		} else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
			generator.writeNumber(((Number) value).longValue());
		} else if (value instanceof Number) {
			generator.writeNumber(value.toString());
		} else {
			generator.writeString(value.toString());
		}
	}
}
