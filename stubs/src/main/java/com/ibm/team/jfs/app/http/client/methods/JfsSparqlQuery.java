// Stand-in for the application server's SPARQL query request: a form POST of the query (and security context, page size) to a query service.
package com.ibm.team.jfs.app.http.client.methods;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class JfsSparqlQuery extends HttpPost {

	public static final String QUERY_PARAMETER = "query"; //$NON-NLS-1$
	public static final String CONTEXT_PARAMETER = "context"; //$NON-NLS-1$
	public static final String PAGE_SIZE_PARAMETER = "pageSize"; //$NON-NLS-1$

	/**
	 * @param queryServiceUrl the query service
	 * @param sparql the SPARQL query text
	 * @param context the URI of the security context the results are limited to, or null
	 * @param pageSize results per page; 0 or less for the service's default
	 */
	public JfsSparqlQuery(String queryServiceUrl, String sparql, String context, int pageSize)
			throws UnsupportedEncodingException, URISyntaxException {
		super();
		setURI(new URI(queryServiceUrl));
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair(QUERY_PARAMETER, sparql));
		if (context != null) {
			form.add(new BasicNameValuePair(CONTEXT_PARAMETER, context));
		}
		if (pageSize > 0) {
			form.add(new BasicNameValuePair(PAGE_SIZE_PARAMETER, Integer.toString(pageSize)));
		}
		setEntity(new UrlEncodedFormEntity(form, "UTF-8")); //$NON-NLS-1$
	}
}
