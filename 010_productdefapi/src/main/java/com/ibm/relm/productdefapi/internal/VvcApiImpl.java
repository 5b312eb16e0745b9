/*
 * Implements the VVC API by sending HTTP requests to VVC services through executeVvcRequest, which
 * passes every request to ProductDefinitionUtils.executeJfsRequest. Dimension and enumeration
 * lookups use executeVvcQuery, which POSTs a named query, retries while the indexer answers 412,
 * and returns the body parsed as an RDF model. Version lookups for one concept or many first make
 * sure skip mappings are enabled. They then read the version VVC selected and check that its
 * versioned resource exists, logging rather than throwing when it does not. The request-sending
 * methods wrap any failure in ProductDefinitionInternalException and consume the response entity
 * in a finally block.
 */
package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.jfs.app.resource.entity.RdfJsonEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Holds no instance state, only format constants, so one instance can serve any number of calls.
 */
public class VvcApiImpl implements VvcApi
{
    // format: {vvc mappings services uri}
    private static final String SKIP_MAPPINGS_URI_FORMAT = "{0}/skipEnabled";

    /**
     * The concept and configuration must already be URL-encoded, because MessageFormat inserts
     * them verbatim.
     */
    private static final String MAPPINGS_QUERY_FORMAT =
        "{0}/query?concept={1}&configuration={2}";
        
    /**
     * Used by the bulk lookup, which sends the concept list in the POST body, so only the encoded
     * configuration goes in the query string.
     */
    private static final String CONFIGURATIONS_QUERY_FORMAT =
        "{0}/query?configuration={1}";

    /**
     * Runs the highestOrderedDimensionsForConfigurationSpace query and collects the objects of
     * VVC_DIMENSION statements whose subject is the configuration space.
     */
    @Override
    public Set<Uri> getHighestOrderDimensionUris(final Uri configurationSpaceUri)
    throws ProductDefinitionException
    {
        Map<String,String>  parameters = new HashMap<String,String>();
        parameters.put("configurationSpaceUri",
        			   configurationSpaceUri.asUriString());
        
        Model resultsModel = executeVvcQuery(
        		ProductDefinitionUtils.getVvcServices().getDimensionsQueryServiceUri(),
        		"highestOrderedDimensionsForConfigurationSpace",
        		parameters);
        
        Set<Uri> dimensionUris = Collections.emptySet();
        try
        {
        	// A malformed statement surfaces as BadStatementException and is rethrown with the
        	// configuration space URI as context.
        	dimensionUris = new HashSet<Uri>(ModelUtils.getUrisForSubjectAndPredicate(
        			resultsModel,
        			configurationSpaceUri.asResource(),
        			RdfConstants.VVC_DIMENSION.asProperty(),
        			false));
        }
        catch (ModelUtils.BadStatementException exception)
        {
        	throw new ProductDefinitionInternalException(
        			exception.getError(configurationSpaceUri.asUriString()));
        }
        
        return dimensionUris;
    }
    
    /**
     * Reads the relation in the reverse direction: each statement whose predicate is VVC_DIMENSION
     * and whose object is this dimension contributes its subject as an enumeration value.
     */
    @Override
    public Set<Uri> getEnumerationValuesForDimension(final Uri dimensionUri)
    throws ProductDefinitionException
    {
        Map<String,String>  parameters = new HashMap<String,String>();
        parameters.put("dimensionUri",
        			   dimensionUri.asUriString());
        
        Model resultsModel = executeVvcQuery(
        		ProductDefinitionUtils.getVvcServices().getEnumerationValuesQueryServiceUri(),
        		"enumerationsForDimension",
        		parameters);
        
        Set<Uri> enumerationValueUris = new HashSet<Uri>();
        // The null subject matches statements with any subject.
        StmtIterator iterator = resultsModel.listStatements(
        		null,
        		RdfConstants.VVC_DIMENSION.asProperty(),
        		dimensionUri.asResource());
        while (iterator.hasNext())
        {
        	Statement statement = iterator.next();
        	Resource enumerationValueResource = statement.getSubject();
        	Uri enumerationValueUri = new Uri(enumerationValueResource.getURI());
        	enumerationValueUris.add(enumerationValueUri);
        }
        
        return enumerationValueUris;
    }

	/**
	 * Builds serviceUri/queryName plus the encoded parameters and POSTs it with Accept set to
	 * RDF/XML. While the service answers 412 it keeps retrying, and each attempt records its own
	 * usage entry and call start and end. A 200 body is returned as a Jena model. Any other
	 * status, a timeout or an interrupt becomes ProductDefinitionInternalException.
	 */
	private Model executeVvcQuery(
			final Uri serviceUri,
			final String queryName,
			final Map<String,String> parameters)
	throws ProductDefinitionException
	{
        if (serviceUri == null)
        {
            throw new NullPointerException("null serviceUri");
        }
        if (queryName == null)
        {
        	throw new NullPointerException("null queryName");
        }
        
        // For example, service S, query enumerationsForDimension and parameters {dimensionUri=D}
        // give S/enumerationsForDimension?dimensionUri= followed by the encoded D.
        String serviceQueryUrl =
        		serviceUri.asUriString() + "/" + queryName
 		        + getQueryParameterString(parameters);
        HttpPost post = new HttpPost(serviceQueryUrl);
        post.addHeader("Accept", "application/rdf+xml");
        
        // Limits the total time spent retrying 412 responses, measured from startQueryTime rather
        // than per attempt.
        long maxQueryWaitMSForIndexer =
        	ProductDefinitionProperties.getQueryMaxWaitMsForIndexer();
        
        Logger queryLogger = ProductDefinitionUtils.getQueryLogger();
        
        ApiMonitor apiMonitor = ProductDefinitionUtils.getApiMonitor();
        String apiMethodName = "VVC query " + queryName;
        String apiQuerySummary = "";
        ApiDescribeQueryEntry describeQueryEntry = apiMonitor.getDescribeQueryEntry(
        		apiMethodName, apiQuerySummary);
        
        // Taken once before the loop so that the wait limit covers all retries together.
        final long startQueryTime = System.currentTimeMillis();
        HttpResponse response = null;
        int statusCode = 0;
        ApiServiceUsageEntry usageEntry = null;
        try
        {
        	do
	        {
        		// Each attempt takes a new usage entry and ends it once its response arrives. The
        		// variable keeps the latest one so the finally block can end it if the request
        		// threw.
        		usageEntry = apiMonitor.getUsageEntry("VVC query");
	        	usageEntry.setServiceRequest(post);
	        	usageEntry.start();
	        	
	        	describeQueryEntry.recordServiceCallStart();
	            response = executeVvcRequest(post);
	            usageEntry.end(response);
	            statusCode = response.getStatusLine().getStatusCode();
	            // Only a 200 counts as success here, so a 412 is recorded as a failed call.
	            describeQueryEntry.recordServiceCallEnd(statusCode == HttpStatus.SC_OK);
	
		        // We might get a "412 Precondition Failed" from the indexer service
		        // if the results are not yet up to date.
		        // If this occurs, we query the service again after waiting a bit.
		        if (statusCode == HttpStatus.SC_PRECONDITION_FAILED)
		        {
		            // Elapsed time since the first attempt. With a limit of 30000 ms, a 412
		            // arriving 31000 ms after the start throws, while one arriving at 5000 ms
		            // waits and retries.
		            long queryWaitTimeMs = System.currentTimeMillis() - startQueryTime;
		            
		            // If we've exceeded our max wait time, throw an exception.
		            if (queryWaitTimeMs > maxQueryWaitMSForIndexer)
		            {
		            	throw new ProductDefinitionInternalException(Arrays.asList(
		            			new PdError(
		            					ErrorDefinition.VVC_QUERY_INDEXER_TOOK_TOO_LONG),
		            			new PdError(
		        					ErrorDefinition.QUERY_INDEXER_TOOK_TOO_LONG,
		        					Long.toString(queryWaitTimeMs))));
		            }
		            
		            queryLogger.debug("Indexer not up to date, sleep and try again...");
		            // The wait receives the elapsed time and the describe entry. The interrupt
		            // check afterwards makes an interrupted thread stop retrying instead of
		            // looping.
		            ProductDefinitionUtils.queryWait(describeQueryEntry, queryWaitTimeMs);
		            if (Thread.currentThread().isInterrupted())
		            {
		            	throw new ProductDefinitionInternalException(new InterruptedException());
		            }
		            
		            // Releases this 412 response before the next attempt replaces it, since the
		            // finally block only sees the last response.
		            ProductDefinitionUtils.consumeEntity(response);
		        }
		        else if (statusCode != HttpStatus.SC_OK)
		        {
		        	// Any status other than 200 or 412 stops at once, and the body text, if
		        	// present, goes into the error together with the request and response.
		        	String responseText = "";
		            if (response.getEntity() != null)
		            {
		            	responseText = EntityUtils.toString(response.getEntity());
		            }
		            String message =
		                "VVC query \"" + queryName + "\" failed\n" + responseText;
		            throw new ProductDefinitionInternalException(
		                new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
		                		message, post, response));
		        }
	        }
	        while (statusCode != HttpStatus.SC_OK);
        	
            // The model is built inside the try, so parsing failures are also wrapped and the
            // finally block still runs.
            final RdfJsonEntity jsonEntity = new RdfJsonEntity(response, "application/rdf+xml");
            return jsonEntity.getModel();
            
        }
        catch (Throwable throwable)
        {	
        	// Marks the call as failed and rewraps every throwable, including the
        	// ProductDefinitionInternalException raised inside the loop.
        	describeQueryEntry.recordServiceCallEnd(false);
        	throw new ProductDefinitionInternalException(throwable);
        }
        finally
        {
            if (usageEntry != null)
            {
                // Finish the usage entry if not done on exception
                usageEntry.end(response);
            }
            
            // Completion and the optional debug report run on both success and failure.
            describeQueryEntry.recordCompletion();
            
            if (queryLogger.isDebugEnabled() || queryLogger.isEnabledFor(Level.ALL))
        	{
        		queryLogger.debug(describeQueryEntry.getReport(0, true));
        	}
            
            // Releases the last response after getModel has read it, or after a failure.
            ProductDefinitionUtils.consumeEntity(response);
        }
	}
    
	/**
	 * Produces ?k1=v1&k2=v2 with keys and values form-encoded as UTF-8, for example
	 * {dimensionUri=a b} gives ?dimensionUri=a+b. The pair order follows the map's iteration
	 * order. An empty map yields an empty string, so the URL gets no question mark.
	 */
	private String getQueryParameterString(
			Map<String,String> parameters)
	throws ProductDefinitionException
	{
		try 
		{
			StringBuilder result = new StringBuilder();
			
			// The first pair is preceded by a question mark and every later pair by an ampersand.
			char separator = '?';
			for (Map.Entry<String, String> param : parameters.entrySet())
			{
			    String key = URLEncoder.encode(param.getKey(), "UTF-8");
			    String value = URLEncoder.encode(param.getValue(), "UTF-8");
			    result.append(separator);
			    result.append(key);
			    result.append('=');
			    result.append(value);
			    separator = '&';
			}
			
			return result.toString();
		} 
		catch (UnsupportedEncodingException exception)
		{
			// Every JVM must support UTF-8, so this path exists only to satisfy the checked
			// exception.
			throw new ProductDefinitionInternalException(exception);
		}
	}
	
	/**
	 * GETs the mappings query for one concept and configuration. VVC's chosen version comes back
	 * in the Location header, and an absent header gives null. A skip version is rejected as an
	 * error. For any other version the versioned resource is checked, and that lookup is skipped
	 * for versions listed in knownVersionUris.
	 */
	@Override
	public Uri getVersionForConceptAndVvcConfiguration(
			final Uri conceptUri,
			final Uri vvcConfigurationUri,
			final Collection<Uri> knownVersionUris)
	throws ProductDefinitionException
	{
        // Make sure skip mappings are enabled before querying VVC.
    	VvcAdminUtils.enableSkipMappingsIfNotSet();
		
        ApiMonitor apiMonitor = ProductDefinitionUtils.getApiMonitor();
    	HttpResponse response = null;
		ApiServiceUsageEntry usageEntry = null;
    	try
    	{
    		// Both URIs are UTF-8 encoded here because the format string inserts them without
    		// escaping.
    		Uri mappingsServiceUri =
    			ProductDefinitionUtils.getVvcServices().getMappingResourceService().getServersideServiceUri();
    		String encodedConcept =
    			URLEncoder.encode(conceptUri.asUriString(), "UTF-8");
    		String encodedConfig =
    			URLEncoder.encode(vvcConfigurationUri.asUriString(), "UTF-8");
    		
    		String mappingsQueryUrl =
    			MessageFormat.format(MAPPINGS_QUERY_FORMAT,
    					mappingsServiceUri.asUriString(), encodedConcept, encodedConfig);
            HttpGet get = new HttpGet(mappingsQueryUrl);
            get.addHeader("Accept", "application/rdf+xml");
            usageEntry = apiMonitor.getUsageEntry("VVC get version for concept and configuration");
            usageEntry.setServiceRequest(get);
            usageEntry.start();
            response = executeVvcRequest(get);
    		
    		// Only 200 is accepted, and the body is never read, so the result comes solely from
    		// the Location header.
    		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
    		{
    	        throw new ProductDefinitionInternalException(
    	                new PdError(ErrorDefinition.VVC_REQUEST_FAILED_FOR_LOG,
    	                		get, response));
    		}
    		
    		Header locationHeader = response.getFirstHeader("Location");
    		Uri result =
    			(locationHeader == null) ? null : new Uri(locationHeader.getValue());
    		
			ProductDefinitionUtils.getLogger().debug(
	        		MessageFormat.format(
	        			"For VVC configuration {0} and concept {1}, VVC selected version {2}.",
	        			vvcConfigurationUri, conceptUri, result));

    		// If we have a result, make sure versioned resource for result exists.
    		if (result != null)
    		{
    			// A skip version is never handed back to callers, even though
    			// enableSkipMappingsIfNotSet ran first.
    			if (VvcMappingResource.isSkipVersion(result))
    			{
    	            throw new ProductDefinitionInternalException(
    	                    new PdError(ErrorDefinition.VVC_SKIP_MAPPINGS_NOT_ENABLED_FOR_LOG));    				
    			}
    			// This check only logs, so the returned result is the same whatever it finds.
    			checkVvcSelectedVersionedResourceExists(
    					conceptUri,
    					vvcConfigurationUri,
    					result,
    					knownVersionUris);
    		}
    		
    		return result;
    	}
    	catch (Throwable throwable)
    	{
    		throw new ProductDefinitionInternalException(throwable);
    	}
    	finally
    	{
    	    if (usageEntry != null)
    	    {
                // Finish the usage entry if not done on exception
                usageEntry.end(response);
            }
    		ProductDefinitionUtils.consumeEntity(response);
    	}
	}

    // Check that the versioned resource for the VVC selected version exists.
    // Failures are logged, not thrown.
	private void checkVvcSelectedVersionedResourceExists(
			Uri conceptUri,
			Uri vvcConfigurationUri,
			Uri vvcSelectedVersionUri,
			final Collection<Uri> knownVersionUris)
	{
		// Versions in knownVersionUris (which may be null) are assumed to exist,
		// so the lookup can be skipped.
		if ((knownVersionUris != null) && knownVersionUris.contains(vvcSelectedVersionUri))
		{
			return;
		}
		
		// Else look up the VVC selected version URI to make sure the versioned
		// resource exists.
		try
		{
			// Fetched only to confirm that it exists; the returned resource is not used.
			ResourceUtils.getResource(vvcSelectedVersionUri, AbstractVersionedResource.class);
		}
		catch (ProductDefinitionException exception)
		{
			// Every failure is logged, and a 404 additionally logs an error naming the
			// configuration, concept and version.
			exception.log();
			
			StatusLine statusLine = exception.getStatusLineForFirstInternalError();
			
			if ((statusLine != null) &&
				(statusLine.getStatusCode() == HttpStatus.SC_NOT_FOUND))
			{
	    		new PdError(
	    				ErrorDefinition.VVC_CONFIGURATION_FUNCTION_RESOLVED_VERSION_DOES_NOT_EXIST,
	    				Arrays.asList(
	    						vvcConfigurationUri,
	    						conceptUri,
	    						vvcSelectedVersionUri)).log();
			}
			
			vvcSelectedVersionUri = null;
		}
	}
	
	/**
	 * GETs the skipEnabled URL and parses the body with Boolean.valueOf, so true in any letter
	 * case gives true, and any other text, including an empty body, gives false.
	 */
	@Override
	public boolean isSkipMappingsEnabled()
	throws ProductDefinitionException
	{
    	HttpResponse response = null;
    	try
    	{
    		HttpGet get = new HttpGet(getSkipMappingsEnabledServiceUrl());
            response = executeVvcRequest(get);

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
            {
                throw new ProductDefinitionInternalException(
                    new PdError(ErrorDefinition.VVC_REQUEST_FAILED_FOR_LOG,
                        get, response));
            }

            boolean result = Boolean.valueOf(EntityUtils.toString(response.getEntity()));
            return result;
        }
    	catch (Throwable throwable)
    	{
    		throw new ProductDefinitionInternalException(throwable);
    	}
    	finally
    	{
    		ProductDefinitionUtils.consumeEntity(response);
    	}
	}
	
	/**
	 * POSTs to the same skipEnabled URL with no body. A 200 is success and the response body is
	 * ignored.
	 */
	@Override
	public void enableSkipMappings()
	throws ProductDefinitionException
	{
        HttpResponse response = null;
        try
        {
        	HttpPost post = new HttpPost(getSkipMappingsEnabledServiceUrl());
            response = executeVvcRequest(post);

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
            {
                throw new ProductDefinitionInternalException(
                    new PdError(ErrorDefinition.VVC_REQUEST_FAILED_FOR_LOG,
                    		post, response));
            }
        }
        catch (Throwable throwable)
        {
            throw new ProductDefinitionInternalException(throwable);
        }
        finally
        {
            ProductDefinitionUtils.consumeEntity(response);
        }
	}
	
	/**
	 * Shared by the skip-mappings read, the skip-mappings enable and the availability probe.
	 * Looking up the mappings service can throw ProductDefinitionException.
	 */
	private String getSkipMappingsEnabledServiceUrl()
	throws ProductDefinitionException
	{
        Uri mappingsServiceUri =
            ProductDefinitionUtils.getVvcServices().getMappingResourceService()
                .getServersideServiceUri();
        return MessageFormat.format(SKIP_MAPPINGS_URI_FORMAT, mappingsServiceUri.asUriString());
	}

	/**
	 * Bulk form: POSTs the concepts as a JSON array to the configurations query and reads back a
	 * JSON object mapping each concept URI to a version URI or null. With empty input it returns
	 * an empty map without a request, but only after enableSkipMappingsIfNotSet has run. The map
	 * holds only the keys the service returned, so an omitted concept is absent rather than mapped
	 * to null.
	 */
	@Override
	public Map<Uri, Uri> getVersionForConceptAndVvcConfiguration(
			Collection<Uri> conceptUris,
			Uri vvcConfigurationUri,
			Collection<Uri> knownVersionUris) 
	throws ProductDefinitionException
	{
        // Make sure skip mappings are enabled before querying VVC.
    	VvcAdminUtils.enableSkipMappingsIfNotSet();
    	if (conceptUris.isEmpty())
    	{
    		return Collections.emptyMap();
    	}

        ApiMonitor apiMonitor = ProductDefinitionUtils.getApiMonitor();
    	HttpResponse response = null;
		ApiServiceUsageEntry usageEntry = null;
    	try
    	{
    		// Create JSON array to pass as input to VVC service with list of concepts
    		// to get versions of.
    		JSONArray conceptUriArray = new JSONArray();
    		// For example, concepts A and B become the array ["A","B"].
    		for (Uri conceptUri : conceptUris)
    		{
    			conceptUriArray.add(conceptUri.asUriString());
    		}
    		
    		Uri configurationsServiceUri =
    			ProductDefinitionUtils.getVvcServices().getConfigurationResourceService().getServersideServiceUri();
    		String encodedConfig =
    			URLEncoder.encode(vvcConfigurationUri.asUriString(), "UTF-8");
    		
    		String configurationsQueryUrl =
    			MessageFormat.format(CONFIGURATIONS_QUERY_FORMAT,
    					configurationsServiceUri.asUriString(), encodedConfig);
            HttpPost post = new HttpPost(configurationsQueryUrl);
            post.addHeader("Content-Type", "application/json");
            post.addHeader("Accept", "application/json");
            // Both Content-Type and Accept are JSON, unlike the single-concept lookup, which asks
            // for RDF/XML and reads a header.
            post.setEntity(JSONEntity.createJSONEntity(conceptUriArray, "application/json"));
            usageEntry = apiMonitor.getUsageEntry("VVC (bulk) get version for concept and configuration");
            usageEntry.setServiceRequest(post);
            usageEntry.start();
            response = executeVvcRequest(post);
            StatusLine statusLine = response.getStatusLine();
    		
    		if (statusLine.getStatusCode() != HttpStatus.SC_OK)
    		{
    	        throw new ProductDefinitionInternalException(
    	                new PdError(ErrorDefinition.VVC_REQUEST_FAILED_FOR_LOG,
    	                		post, response));
    		}
    		
    		// Parse results
    		JSONObject json = (JSONObject)JSONEntity.getJSON(response);
    		Map<Uri,Uri> versionUriForConceptUri = new HashMap<Uri, Uri>();
    		StringBuilder logEntry = new StringBuilder();
    		Logger logger = ProductDefinitionUtils.getLogger();
    		// Computed once so that the per-concept text is only built when it will be written.
    		boolean doDebugLogging = 
    			logger.isDebugEnabled() || logger.isTraceEnabled() || logger.isEnabledFor(Level.ALL);
    		if (doDebugLogging)
    		{
    			logEntry.append("For VVC configuration ").append(vvcConfigurationUri).append(":\n");
    		}
    		for (Object entryObject : json.entrySet())
    		{
    			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) entryObject;
    			// Keys become concept URIs through toString, and a null value becomes a null
    			// version.
    			Uri conceptUri = new Uri(entry.getKey().toString());
    			Object resultValue = entry.getValue();
    			Uri version = (resultValue == null) ? null : new Uri(resultValue.toString());
    			versionUriForConceptUri.put(conceptUri, version);
    			
    			if (doDebugLogging)
    			{
    				logEntry.append("    For concept ").append(conceptUri);
    				logEntry.append(", VVC selected version ").append(version).append('\n');
    			}
    			
        		// If we have a version uri, make sure its skip or versioned resource exists.
        		if (version != null)
        		{
        			// Handled as in the single-concept form: a skip version aborts the whole
        			// batch.
        			if (VvcMappingResource.isSkipVersion(version))
        			{
        	            throw new ProductDefinitionInternalException(
        	                    new PdError(ErrorDefinition.VVC_SKIP_MAPPINGS_NOT_ENABLED_FOR_LOG));    				
        			}
        			// Else make sure versioned resource for version uri exists.
        			else
        			{
        				checkVvcSelectedVersionedResourceExists(
        						conceptUri,
        						vvcConfigurationUri,
        						version,
        						knownVersionUris);
        			}
        		}
    		}
    		// One debug entry covers the whole batch and is written only after every concept has
    		// been checked, so a skip-version error leaves nothing logged.
    		if (doDebugLogging)
    		{
    			logger.debug(logEntry.toString());
    		}
    		
    		return versionUriForConceptUri;
    	}
    	catch (Throwable throwable)
    	{
    		throw new ProductDefinitionInternalException(throwable);
    	}
    	finally
    	{
    	    if (usageEntry != null)
    	    {
                // Finish the usage entry if not done on exception
                usageEntry.end(response);
            }
    		ProductDefinitionUtils.consumeEntity(response);
    	}
	}

	/**
	 * Probes VVC by GETting the skipEnabled URL. A 200 gives true, and a 500 or 503 whose
	 * failure-reason header reads Migration Incomplete gives false without logging. Any other
	 * status is logged and gives false. Exceptions from the request itself are wrapped and thrown
	 * instead of returning false.
	 */
	@Override
	public boolean isAvailableForUse()
	throws ProductDefinitionException
	{
    	HttpResponse response = null;
    	try
    	{
    		HttpGet get = new HttpGet(getSkipMappingsEnabledServiceUrl());
            response = executeVvcRequest(get); // Throws exception if VVC not available at all
            int responseCode = response.getStatusLine().getStatusCode();
            
            // Success
            if (responseCode == HttpStatus.SC_OK)
            {
            	return true;
            }
            
            // In case of 500 or 503, check for a response header indicating VVC data not upgraded.
            // In that case, the service is available but VVC is being upgraded. For our purposes,
            // we report VVC as not available.
            if (responseCode == HttpStatus.SC_INTERNAL_SERVER_ERROR ||
            	responseCode == HttpStatus.SC_SERVICE_UNAVAILABLE)
            {
            	Header header =
            		response.getFirstHeader("X-ibm-cm-failureReason");
            	// An exact, case-sensitive match on the header value.
            	if (header != null && header.getValue().equals("Migration Incomplete"))
            	{
            		return false;
            	}
            }

            // Log other error codes.
   			new PdError(
   				ErrorDefinition.VVC_REQUEST_FAILED_FOR_LOG,
   				get, response).log();
        }
    	catch (Throwable throwable)
    	{
    		throw new ProductDefinitionInternalException(throwable);
    	}
    	finally
    	{
    		ProductDefinitionUtils.consumeEntity(response);
    	}
    	
    	// Service not available.
    	return false;
    }

	/**
	 * Every VVC request in this class is sent through this method.
	 */
	private HttpResponse executeVvcRequest(HttpUriRequest request)
	throws IOException, ProductDefinitionException
	{
		return ProductDefinitionUtils.executeJfsRequest(request);
	}
}
