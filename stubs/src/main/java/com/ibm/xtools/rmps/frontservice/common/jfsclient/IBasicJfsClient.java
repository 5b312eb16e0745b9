// Stand-in for the platform's JFS client: sends JFS requests for one identity (a user or the application) and reads users,
// project areas, SPARQL results and process permissions from the team server.
package com.ibm.xtools.rmps.frontservice.common.jfsclient;

import com.ibm.relm.frontservice.resourcemanager.IJfsResourceManager;
import com.ibm.xtools.rmps.frontservice.common.sparql.IJfsSparqlService;
import com.ibm.xtools.rmps.frontservice.jaf.common.BasicRmpsConfig;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface IBasicJfsClient {

	/**
	 * Sends the request. A 4xx answer (except 401) throws JfsException, a 401 or 5xx answer RmpsRuntimeException;
	 * the returned response must be given back with releaseResponse.
	 */
	JfsResponse execute(JfsRequest request) throws JfsException;

	/** Consumes what is left of the response body; null is ignored. */
	void releaseResponse(JfsResponse response);

	IUserEntry getCurrentUserEntry();

	IUserEntry getUserEntry(String userUri);

	/** @return the project area with this id (or URI), or null */
	IJfsProjectArea getJfsProjectArea(String projectId);

	/** @return the project areas, by project area URI */
	Map<String, IJfsProjectArea> getJfsProjectAreas();

	/** @return the project areas the user is a member of, by project area URI */
	Map<String, IJfsProjectArea> getJfsProjectAreas(String memberUri);

	Map<String, IJfsProjectArea> getJfsProjectAreas(boolean includeArchived);

	IJfsSparqlService getJfsSparqlService();

	IProcessSecurityService getSecurityService();

	IJfsResourceManager getJfsResourceManager();

	BasicRmpsConfig getRmpsConfig();

	boolean hasAccessToken();

	/** @return the incoming request this client acts for, as text for logs ("" for the application's client) */
	String getRequestAsString();

	Locale getLocale();

	/** @return the message of the key from the properties bundle named like the messages class, in the client's locale */
	String getLocalizedString(Class<?> messagesClass, String key);

	Map<String, Object> parseJson(String json);

	/** @return the value at the path of keys inside the JSON object, or null when a key is missing */
	<T> T getJSONAttribute(Map<?, ?> json, List<String> path);
}
