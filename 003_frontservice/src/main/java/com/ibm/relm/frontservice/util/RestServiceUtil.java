package com.ibm.relm.frontservice.util;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.nls.Messages;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Iterator;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;

public class RestServiceUtil {
	private static final Logger log = Logger.getLogger(RestServiceUtil.class);

	/**
	 * A failure to build the entity is only logged, so the response keeps no new entity and the
	 * caller sees no exception.
	 */
	public static void sendJsonObject(HttpResponse response, JSONObject object) {
		try {
			response.setEntity(JSONEntity.createJSONEntity(object));
		} catch (IOException e) {
			log.error(Messages.getServerString("RestServiceUtil.FailedToSendResponse"), e); //$NON-NLS-1$
		}
	}
	
	public static void sendJsonArray(HttpResponse response, JSONArray array) {
		try {
			response.setEntity(JSONEntity.createJSONEntity(array));
		} catch (IOException e) {
			log.error(Messages.getServerString("RestServiceUtil.FailedToSendResponse"), e); //$NON-NLS-1$
		}
	}
	
	/**
	 * The body must hold a JSON object; any other JSON value makes the cast throw
	 * ClassCastException.
	 */
	public static JSONObject getJsonObject(HttpRequest request) {
		try {
			return (JSONObject) JSONEntity.getJSON(request);
		} catch (IOException e) {
			throw new RmpsRuntimeException("Failed to read JSON request from HTTP body.", e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Retrieves a JSON object from a request parameter.
	 * 
	 * @param request HTTP request to get the JSON object from
	 * @param parameterName name of the parameter in which the JSON is expected
	 * @return parsed JSON object, or null if the parameter is absent
	 */
	public static JSONObject getJsonObject(HttpRequest request, String parameterName) {
		// A present but malformed parameter raises the MessageBoxException from parseJsonObject.
		String parameter = RmpsFrontService.getFirstParameter(request, parameterName);
		return parameter == null ? null : parseJsonObject(parameter);
	}
	
	/**
	 * Parse JSON String to JSONObject. Throw MessageBox on parse errors.
	 * @param json - JSON String (e.g. "{...}").
	 * @return - parsed JSON
	 * @throws MessageBoxException on IOException
	 */
	public static JSONObject parseJsonObject(String json) {
		try {
			JSONObject retval = JSONObject.parse(new StringReader(json));
			// A null parse result is raised as NullPointerException, not as the
			// MessageBoxException used for IOException.
			if (retval == null) {
				throw new NullPointerException();
			}
			return retval;
		} catch (IOException e) {
			throw new MessageBoxException(MessageBoxException.Type.ERROR, Messages.getClientString("RestServiceUtil.UnexpectedRequestFormat"), e) //$NON-NLS-1$
				.setExplanation(e.getLocalizedMessage());
		}
	}
	
	/**
	 * Parse JSON String to JSONArray. Throw MessageBox on parse errors.
	 * @param json - JSON String (e.g. "[...]").
	 * @return - parsed JSON
	 * @throws MessageBoxException on IOException
	 */
	public static JSONArray parseJsonArray(String json) {
		try {
			JSONArray retval = JSONArray.parse(new StringReader(json));
			if (retval == null) {
				throw new NullPointerException();
			}
			return retval;
		} catch (IOException e) {
			throw new MessageBoxException(MessageBoxException.Type.ERROR, Messages.getClientString("RestServiceUtil.UnexpectedRequestFormat"), e) //$NON-NLS-1$
				.setExplanation(e.getLocalizedMessage());
		}
	}
	
	/**
	 * Keeps the collection's iteration order; an empty collection gives an empty array.
	 */
	public static JSONArray stringCollectionToJson(Collection<String> collection) {
		JSONArray json = new JSONArray(collection.size());
		for(Iterator<String> iterator = collection.iterator(); iterator.hasNext();) {
			json.add(iterator.next());
		}
		return json;
	}
	
	public static void sendPlainText(HttpResponse response, String string) {
		try {
			response.setEntity(new StringEntity(string, "text/plain", "utf-8")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Neutralizes values that will be interpreted specially if used to form an HTTP response.
	 * @param header - the value to be used as an HTTP header or the value of an HTTP header
	 * @return - neutralized value
	 */
	public static String neutralizeHeader(String header) {
		// Null becomes the empty string so header names and values can be passed straight through.
		if (header == null)
			return ""; //$NON-NLS-1$
		// Without CR and LF a value cannot end its header line and start a new header or the body.
		return header.replaceAll("[\\r\\n]",""); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Uses form encoding, where spaces become "+": "a b/c" gives "a+b%2Fc".
	 */
	public static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8"); //$NON-NLS-1$
		}
		catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this is not expected to happen.
			throw new IllegalArgumentException(e);
		}
	}
}
