package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Raw service that returns errors in the {@link MessageBoxException} JSON format.
 */
public class EasyMessageBoxRawService extends TeamRawService {
	
    /**
     * Writes the exception to the response as a {@link MessageBoxException} JSON object,
     * using the exception's status code.
     */
    @Override
	protected void http500return(HttpServletRequest request,HttpServletResponse response,Exception e) throws IOException {
	    
			// A MessageBoxException passes through unchanged so its own type, explanation and
			// status code reach the client. Any other exception becomes an ERROR box with its
			// message as text and its toString() as the explanation.
			MessageBoxException messageBoxException;
	        if (e instanceof MessageBoxException) {
	            messageBoxException = (MessageBoxException)e;
	         } else {
	            messageBoxException = new MessageBoxException(MessageBoxException.Type.ERROR, e.getMessage()).setExplanation(e.toString());
	         }
	        JSONObject jsonError = messageBoxException.toJson();
	        // The status must be set before sendJson writes the body, because a servlet response
	        // cannot change status once the body is committed.
	        response.setStatus(messageBoxException.getStatusCode());
		    sendJson(response,jsonError);
	}


	/**
	 * Returns a single parameter out of a given request, failing back to null if no parameter exists.
	 */
	public String getFirstParameter(HttpServletRequest request,String name) {
			return request.getParameter(name);
	}

	/**
	 * Throws NullPointerException naming the parameter only when it is absent. An empty value is
	 * returned as is.
	 */
	public String getRequiredParameter(HttpServletRequest request,String name) {
		String value = request.getParameter(name);
		if (value == null)
			throw new NullPointerException("Expected required parameter: "+name);
		return value; 	
	}
	
	protected void sendJson(HttpServletResponse response,Object arrayOrObject) throws IOException {
		// The encoding has to be set before getWriter() is called, or the writer ignores it.
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/json");
		if (arrayOrObject instanceof JSONArray) {	
			JSONArray jsonArray = (JSONArray)arrayOrObject;
			jsonArray.serialize(response.getWriter());
		} else if (arrayOrObject instanceof JSONObject) {	
			JSONObject jsonObject = (JSONObject)arrayOrObject;
			jsonObject.serialize(response.getWriter());
		} else {
			// Only JSONArray and JSONObject can be sent. Null and every other type end here.
			throw new IllegalArgumentException("Expected a JSON type. Can't serialize: "+arrayOrObject);
		}
	}

}
