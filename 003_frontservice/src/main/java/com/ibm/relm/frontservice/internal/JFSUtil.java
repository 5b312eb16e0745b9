/*
 * Runs SPARQL queries against a query service and locates the JPI mapping services. The query
 * method retries on 412 responses and returns a response only when the status is 200. Each
 * mapping-service getter returns a static override when one has been set; otherwise it looks the
 * service up through Activator.getOsgiService, which throws IllegalStateException while the bundle
 * is not started.
 */
package com.ibm.relm.frontservice.internal;

import com.ibm.relm.frontservice.jaf.JfsRelmRequest;
import com.ibm.relm.frontservice.nls.Messages;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.team.jfs.app.http.client.methods.JfsSparqlQuery;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.query.ILuceneJPIMappingService;
import com.ibm.team.repository.service.mapping.query.ISparqlJPIMappingService;
import com.ibm.team.repository.service.mapping.resource.format.IRdfJPIMappingService;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;
import com.ibm.xtools.rmpx.common.exceptions.JfsCommonException;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;

public class JFSUtil
{
	private static IJPIMappingService			jpiMappingService			= null;
	private static IRdfJPIMappingService		rdfJpiMappingService		= null;
	private static ISparqlJPIMappingService		sparqlJpiMappingService		= null;
	private static ILuceneJPIMappingService		luceneJpiMappingService		= null;

	/**
	 * Wraps the query in a JfsRelmRequest and makes up to 20 attempts. On 200 the live response is
	 * returned and the caller must release it. Any other status releases the response and throws.
	 * A JfsException with status 412 sleeps 500 ms and retries, so the worst case is about 10 s of
	 * sleeping; other JfsExceptions are rethrown wrapped.
	 */
	public static JfsResponse executeConditionalSparqlRequest(IBasicJfsClient jfsClient, String queryServiceUri, String sparqlQuery, String timestamp) throws RmpsRuntimeException
	{
		JfsSparqlQuery sparqlRequest;
		try
		{
			// Encoding and URI syntax failures are rethrown as the unchecked RmpsRuntimeException.
			sparqlRequest = new JfsSparqlQuery(queryServiceUri, sparqlQuery, null, -1);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RmpsRuntimeException(e);
		}
		catch (URISyntaxException e)
		{
			throw new RmpsRuntimeException(e);
		}
		if (timestamp != null)
		{
			// The timestamp is neutralized before use as a header value and makes the query
			// conditional.
			sparqlRequest.addHeader("If-Modified-Since", RestServiceUtil.neutralizeHeader(timestamp)); //$NON-NLS-1$
		}

		JfsRelmRequest request = new JfsRelmRequest();
		request.setRequest(sparqlRequest);

		// only do this so many times ...........
		JfsResponse jfsResponse = null;
		for (int i = 0; i < 20; i++)
		{
			try
			{
				jfsResponse = jfsClient.execute(request);
				int viewIdStatus = jfsResponse.getStatusCode();
				if (viewIdStatus == 200)
				{
					return jfsResponse;
				}
				// The response is released here because the caller never receives it on this path.
				jfsClient.releaseResponse(jfsResponse);

				/*
				 * This should never happen, as we should get an exception if we are not OK ....
				 * Whatever we get back we clearly did not understand so fail
				 */
				throw new RmpsRuntimeException(Messages.getClientString("ConfigService.noViewIdSpecified", viewIdStatus)); //$NON-NLS-1$
			}
			catch (JfsException e)
			{
				jfsClient.releaseResponse(jfsResponse);
				// Nulled so that the release after the loop is given null rather than a response
				// that has already been released.
				jfsResponse = null;
				if (e.getStatusCode() == 412)
				{
					// we should retry
					sparqlRequest.removeHeaders("Authorization"); //$NON-NLS-1$
					try
					 {
						Thread.sleep(500);
					 }
					catch (InterruptedException ex)
					 {
						// The interrupt flag is restored before giving up, so callers can still
						// see the interruption.
						Thread.currentThread().interrupt();
						throw new RmpsRuntimeException(ex);
					 }
					continue;
				}
				throw new RmpsRuntimeException((JfsCommonException) e);
			}
		}
		jfsClient.releaseResponse(jfsResponse);
		jfsResponse = null;
		// Reached only when all 20 attempts ended in 412.
		throw new RmpsRuntimeException();
	}

	public static IJPIMappingService getJpiMappingService() {
		if (jpiMappingService != null)
		{
			return jpiMappingService;
		}
		// The lookup result is not cached, so each call without an override queries the registry
		// again.
		return Activator.getOsgiService(IJPIMappingService.class);
	}

	public static void setJpiMappingService(IJPIMappingService service) {
		JFSUtil.jpiMappingService = service;
	}

	public static IRdfJPIMappingService getRdfJpiMappingService() {
		if (rdfJpiMappingService != null)
		{
			return rdfJpiMappingService;
		}
		return Activator.getOsgiService(IRdfJPIMappingService.class);
	}

	public static void setRdfJpiMappingService(IRdfJPIMappingService service) {
		JFSUtil.rdfJpiMappingService = service;
	}

	public static ISparqlJPIMappingService getSparqlJpiMappingService() {
		if (sparqlJpiMappingService != null)
		{
			return sparqlJpiMappingService;
		}
		return Activator.getOsgiService(ISparqlJPIMappingService.class);
	}

	public static ILuceneJPIMappingService getLuceneJpiMappingService() {
		if (luceneJpiMappingService != null)
		{
			return luceneJpiMappingService;
		}
		return Activator.getOsgiService(ILuceneJPIMappingService.class);
	}

	public static void setLuceneJpiMappingService(ILuceneJPIMappingService service) {
		JFSUtil.luceneJpiMappingService = service;
	}
}
