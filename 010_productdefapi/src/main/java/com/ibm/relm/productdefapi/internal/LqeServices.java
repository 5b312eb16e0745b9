/*
 * Looks up a SPARQL query endpoint and a full-text search endpoint through the JTS discovery
 * helper when constructed, then sends SPARQL SELECT queries to the SPARQL endpoint and parses the
 * XML results into a Jena ResultSet. The constructor throws unless both endpoints were found, so a
 * built instance holds both URLs. Each query is timed through an API usage monitor entry. A
 * non-200 reply is first checked for an OAuth "help" Link header, which becomes a user-facing
 * not-authorized error; otherwise it becomes an internal error that carries the request and the
 * response.
 */
package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.sparql.resultset.XMLInput;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.ProductDefinitionUserException;
import com.ibm.team.jfs.app.discovery.IDiscoveryHelper;
import com.ibm.team.jfs.app.discovery.IServiceResource;
import com.ibm.team.jfs.app.discovery.IServiceResourceProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

class LqeServices implements ILqeServices {

	private static final String LQE_SERVICE_TYPE =
			"http://www.w3.org/ns/sparql-service-description#Service";
	private static final String SPARQL_ENDPOINT_PROPERTY =
			"http://www.w3.org/ns/sparql-service-description#endpoint";
	private static final String FTS_ENDPOINT_PROPERTY =
			"http://jazz.net/ns/fts#endpoint";
	private static final String CT_SPARQL_RESULT_XML =
			"application/sparql-results+xml";
	private static final Pattern AUTH_URL_RE = Pattern.compile("<([^>]+)>");

	/**
	 * Set only in the constructor and non-null once construction succeeds.
	 */
	private String sparqlServiceUrl;
	private String fullTextServiceUrl;

	LqeServices(RELMConfig config) throws ProductDefinitionException {

		sparqlServiceUrl= null;
		fullTextServiceUrl= null;

		try {
			IDiscoveryHelper helper= config.getJtsDiscoveryHelper();
			IServiceResource[] allServices= helper.getServices(LQE_SERVICE_TYPE, null);
			// Each endpoint takes the first service that declares it, and later services never
			// replace a URL already found, so the two URLs may come from different services.
			for (IServiceResource service : allServices) {
				if (sparqlServiceUrl == null) {
					IServiceResourceProperty serviceProp= service.getProperty(SPARQL_ENDPOINT_PROPERTY);
					if (serviceProp != null) {
						sparqlServiceUrl= serviceProp.getResourceURI();
					}
				}
				if (fullTextServiceUrl == null) {
					IServiceResourceProperty serviceProp= service.getProperty(FTS_ENDPOINT_PROPERTY);
					if (serviceProp != null) {
						fullTextServiceUrl= serviceProp.getResourceURI();
					}
				}
			}
			// An empty service list also ends here, because neither URL was set.
			if (sparqlServiceUrl == null || fullTextServiceUrl == null) {
				throw new ProductDefinitionInternalException(new PdError(
						ErrorDefinition.NO_LQE_SERVICE_FOR_USER
						));
			}
		} catch (IOException e) {
			// Discovery I/O failures are wrapped as internal errors, not user errors.
			throw new ProductDefinitionInternalException(e);
		}
	}

	@Override
	public ResultSet executeSparqlSelectQuery(String queryName, String query)
			throws ProductDefinitionException {
		HttpResponse response= null;
		// The monitor entry is taken before the request is built so that it can be handed the
		// request.
		ApiServiceUsageEntry entry= ProductDefinitionUtils.getApiMonitor().getUsageEntry("LQE sparql query");
		try {
			HttpPost httpPost= new HttpPost(sparqlServiceUrl);
			List<NameValuePair> params= new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("query", query));
			// The query travels as a UTF-8 form-encoded "query" parameter in the POST body.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			httpPost.addHeader("Content-Type",
							"application/x-www-form-urlencoded");
			httpPost.addHeader("Accept",
					CT_SPARQL_RESULT_XML);

			entry.setServiceRequest(httpPost);
			entry.start();
			response= ProductDefinitionUtils.executeJfsRequest(httpPost);
			entry.end(response);
			int responseCode= response.getStatusLine().getStatusCode();
			if (responseCode != HttpStatus.SC_OK) {
				// The auth check runs before the generic failure so that an OAuth challenge
				// reaches the user as a not-authorized error; when no help link is present it
				// returns and the internal error below is thrown.
				checkForLqeAuthError(response);
				throw new ProductDefinitionInternalException(Arrays.asList(
						new PdError(ErrorDefinition.LQE_REQUEST_FAILED),
						new PdError(
								ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
								httpPost,
								response)
								));
			}
			HttpEntity entity= response.getEntity();
			// The whole body is read into a string before XML parsing, so large result sets are
			// held in memory twice.
			String xmlResponse= EntityUtils.toString(entity, "UTF-8");
			return XMLInput.fromXML(xmlResponse);
		} catch (IOException e) {
			throw new ProductDefinitionInternalException(e);
		} finally {
			// Runs on every exit path, including the successful return; the response is still null
			// here if the request itself threw.
			ProductDefinitionUtils.consumeEntity(response);
		}
	}

	/**
	 * Builds both the title and the query text from the same argument map and delegates to the
	 * string overload.
	 */
	@Override
	public ResultSet executeSparqlSelectQuery(SparqlQuery query,
			Map<String, ?> queryArguments) throws ProductDefinitionException {
		return executeSparqlSelectQuery(
				query.getTitle(queryArguments),
				query.getQuery(queryArguments));
	}

	/**
	 * Returns normally when no help link is found.
	 */
	private void checkForLqeAuthError(HttpResponse response) throws ProductDefinitionException {
		String helpUrl= findHelpLink(response.getAllHeaders());
		if (helpUrl != null) {
			throw new ProductDefinitionUserException(new PdError(
					ErrorDefinition.LQE_USER_NOT_AUTHORIZED));
		}
	}

	/*
	 * Look for header like
	 * WWW-Authenticate:OAuth
	 * Link:
	 *    <https://jts.example:9443/jts/DelegationRequest.jsp?request=
	 *       oauth_callback=https%3A%2F%2Frelm.example%3A9443%2Frelm%2F
	 *          login%2Foauth%2Fauth&
	 *       oauth_consumer_key=test&
	 *       scope=http%3A%2F%2Flocalhost%2Flar-r2%2Fv33&
	 *       scope_ref=http%3A%2F%2Flocalhost%2Flar-r2%2Fv33%2Flar-info.xml
	 *       >;
	 *       rel="help"
	 */
	private String findHelpLink(Header[] allHeaders) {
		// Header names are compared case-sensitively against "Link".
		for (Header header : allHeaders) {
			if (header.getName().equals("Link")) {
				for (HeaderElement elt : header.getElements()) {
					NameValuePair relParam= elt.getParameterByName("rel");
					if (relParam != null && "help".equals(relParam.getValue())) {
						String thisHeader= header.getValue();
						// The pattern runs over the whole header value, so the first bracketed URL
						// in that Link header is returned, whichever element carried rel="help".
						Matcher matcher= AUTH_URL_RE.matcher(thisHeader);
						if (matcher.find()) {
							String helpUrl= matcher.group(1);
							return helpUrl;
						}
					}
				}
			}
		}
		// Null when no Link header has a rel="help" element with a bracketed URL.
		return null;
	}
}
