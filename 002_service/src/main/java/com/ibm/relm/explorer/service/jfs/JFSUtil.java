/*
 * Runs SPARQL queries through a JFS client with retries, and converts values between JPI
 * identifiers and URLs using mapping services. Each of the three mapping services sits in a static
 * field that a setter can fill. While a field is null, its getter asks the OSGi registry through
 * Activator on every call, so a value that has been set always takes precedence. The query method
 * returns the open response on status 200 and leaves releasing it to the caller; its other exits
 * release the response before throwing.
 */
package com.ibm.relm.explorer.service.jfs;

import com.ibm.relm.explorer.service.internal.Activator;
import com.ibm.relm.explorer.service.nls.Messages;
import com.ibm.relm.explorer.service.view.config.RelmException;
import com.ibm.relm.frontservice.jaf.JfsRelmRequest;
import com.ibm.team.jfs.app.http.client.methods.JfsSparqlQuery;
import com.ibm.team.jfs.app.query.results.QueryResult;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.query.ISparqlJPIMappingService;
import com.ibm.team.repository.service.mapping.resource.format.IRdfJPIMappingService;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;
import com.ibm.xtools.rmpx.common.exceptions.JfsCommonException;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JFSUtil {
	private static IJPIMappingService jpiMappingService = null;
	private static IRdfJPIMappingService rdfJpiMappingService = null;
	private static ISparqlJPIMappingService sparqlJpiMappingService = null;

	/**
	 * Builds a JfsSparqlQuery for the filter path and query text, optionally made conditional on
	 * modifiedDate, and tries it up to 20 times. Only a JfsException with status 412 leads to
	 * another attempt, after a 500 ms pause, so the worst case waits about 20 × 500 ms = 10 s
	 * before the final RmpsRuntimeException.
	 */
	public static JfsResponse executeConditionalSparqlRequest(IBasicJfsClient jfsClient, String filterPath, String sparqlQuery, String modifiedDate) throws RmpsRuntimeException {
	    JfsSparqlQuery request = null;
	    try {
			request = new JfsSparqlQuery(filterPath, sparqlQuery, null, -1);
	    } catch (UnsupportedEncodingException e) {
			throw new RmpsRuntimeException(e);
	    } catch (URISyntaxException e) {
			throw new RmpsRuntimeException(e);
	    }
		// A null date leaves the request unconditional.
		if (modifiedDate != null) {
			request.addHeader("If-Modified-Since", modifiedDate);
		}
		JfsRelmRequest queryReq = new JfsRelmRequest();
		queryReq.setRequest(request);
		
	    JfsResponse response = null;
		queryReq.setConvertURLsInResponse(false); 

	    for (int i = 0; i < 20; ++i) {
		try {
		    response = jfsClient.execute(queryReq);
		    
		    int responseCode = response.getStatusCode();
		    // A status other than 200 that comes back as a response, not as a JfsException,
		    // releases it and throws, passing the status code as the message argument.
		    if (responseCode == 200) {
		    	// OK
		    	return response;
		    }else {
		    	jfsClient.releaseResponse(response);
		    	throw new RmpsRuntimeException(Messages.getClientString("ConfigService.noViewIdSpecified", Integer.valueOf(responseCode)));
		    }
		} catch (JfsException e) {
		    // release the current response
		    jfsClient.releaseResponse(response);
		    if (e.getStatusCode() != 412) {
		    	throw new RmpsRuntimeException((JfsCommonException) e);
		    }
		    // The same request object is reused on every pass, so the Authorization header is
		    // cleared from it before the next attempt.
		    request.removeHeaders("Authorization");
		    try {
		    	// An interrupt keeps the thread's interrupt status and ends the loop.
		    	Thread.sleep(500);
		    } catch (InterruptedException ex) {
		    	Thread.currentThread().interrupt();
		    	throw new RmpsRuntimeException(ex);
		    }
		    // Reset so that the release after the loop never sees the response that was just
		    // released here.
		    response = null;
		}
	    }
	    // Reached only when all 20 attempts ended with status 412.
	    jfsClient.releaseResponse(response);
	    throw new RmpsRuntimeException();
	}	
	
	public static IJPIMappingService getJpiMappingService() throws RelmException{
		if(jpiMappingService != null){
			return jpiMappingService;
		}else{
			return Activator.getOsgiService(IJPIMappingService.class);
		}
	}
	
	/**
	 * Passing null restores the OSGi lookup in getJpiMappingService; the field is static, so the
	 * value is shared by every caller.
	 */
	public static void setJpiMappingService(IJPIMappingService jpiMappingService) {
		JFSUtil.jpiMappingService = jpiMappingService;
	}
	
	public static IRdfJPIMappingService getRdfJpiMappingService() throws RelmException{
		if(rdfJpiMappingService != null){
			return rdfJpiMappingService;
		}else{
			return Activator.getOsgiService(IRdfJPIMappingService.class);
		}
	}
	
	public static void setRdfJpiMappingService(IRdfJPIMappingService jpiMappingService) {
		JFSUtil.rdfJpiMappingService = jpiMappingService;
	}
	
	public static ISparqlJPIMappingService getSparqlJpiMappingService() throws RelmException{
		if(sparqlJpiMappingService != null){
			return sparqlJpiMappingService;
		}else{
			return Activator.getOsgiService(ISparqlJPIMappingService.class);
		}
	}
	
	public static void setSparqlJpiMappingService(ISparqlJPIMappingService jpiMappingService) {
		JFSUtil.sparqlJpiMappingService = jpiMappingService;
	}
	
	/**
	 * Rewrites the value of each URI binding from a JPI to a URL with the given service; bindings
	 * of other types are left as they were. Replacements are gathered first and added only after
	 * the loop over getBindings() has finished, so nothing is added while that entry set is being
	 * walked. A TeamRepositoryException from any mapping stops the whole method and is wrapped in
	 * RelmException.
	 */
	public static void mapQueryResultFromJpiToUrl(QueryResult queryResult, IJPIMappingService jpiMappingService) throws RelmException {
		try {			
			List<QueryResult.Binding> newBindings = new ArrayList<QueryResult.Binding>();
			for (Map.Entry<String, QueryResult.Binding> bd : queryResult.getBindings().entrySet()) {
				String key = bd.getKey();
				QueryResult.Binding binding = bd.getValue();
				String bindingValue = null; 
				if (binding.getType().equals(QueryResult.BindingType.URI)) {
					bindingValue = jpiMappingService.jpiToUrl(binding.getValue());
					// The new binding keeps the key and carries only the mapped URI; its two
					// trailing fields are null.
					newBindings.add(new QueryResult.Binding(key, QueryResult.BindingType.URI, bindingValue, null, null));
				}			
			}
			for(QueryResult.Binding newBinding : newBindings) {
				queryResult.addBinding(newBinding);
			}
		} catch (TeamRepositoryException ex) {
			throw new RelmException(ex);
		}
	}
	
	/**
	 * Null passes through as null without touching the mapping service; a mapping failure becomes
	 * a RelmException.
	 */
	public static String jpiToUrl(String value) throws RelmException {
		if (value == null) {
			return null;
		}
		
		try {
			return getJpiMappingService().jpiToUrl(value);
		} catch (TeamRepositoryException ex) {
			throw new RelmException();
		}
	}
	
	/**
	 * Reverse of jpiToUrl, with the same null pass-through and the same error wrapping.
	 */
	public static String urlToJpi(String value) throws RelmException {
		if (value == null) {
			return null;
		}
		
		try {
			return getJpiMappingService().urlToJpi(value);
		} catch (TeamRepositoryException ex) {
			throw new RelmException();
		}
	}
}
