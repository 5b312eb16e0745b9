package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;

import java.util.Collection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * This class represents a request to a specific resource. The derived classes represent specific types
 * of resource requests. The {@link #getResource()} method returns a reference to the resource to which
 * this request applies. A {@link ResourceRequestListener} may also be assigned to a resource request to
 * receive notification that the request has been executed. The response to {@link #getResource()},
 * {@link #getListener()} and {@link #getFrontsideUri()} may be null.
 * <p>
 * Throwing an exception from the
 * {@link ResourceRequestListener#storageRequestExecutedSuccessfully(AbstractResourceRequest)} method does
 * <u>not</u> abort the request. The errors of that exception are added to the collection of errors passed
 * to {@link #callListener(Collection)}.
 */
abstract class AbstractResourceRequest
{
    /**
     * Built and replaced on every getHttpRequest() call; null until the first build. processEtags
     * passes it to PdError as is.
     */
    private HttpUriRequest request = null;
    /**
     * Null until setHttpResponse(), so hasResponse() and getResponseStatusCode() use it as the
     * "has been executed" marker.
     */
    private HttpResponse   response = null;
    private AbstractResource resource = null;
    private ResourceTransaction transaction;
    private ResourceRequestListener storageRequestListener;
    
    /**
     * @param resource        the resource whose state makes up this request, may be null
     * @param transaction     the {@link ResourceTransaction} for this request, may be null
     * @param listener        the listener (if any) for this request's events
     */
    AbstractResourceRequest(AbstractResource resource, ResourceTransaction transaction, ResourceRequestListener listener)
    {
        // Any of the three may be null; every method that reads them has to allow for that.
        this.resource = resource;
        this.transaction = transaction;
        this.storageRequestListener = listener;
    }
    
    
    
    AbstractResourceRequest(AbstractResource resource)
    {
        this(resource, null, null);
    }
    
    
    
    /**
     * Augments the specified URI with a query string containing any storage request parameters
     * specified for this resource transaction. If this resource is not part of a resource transaction,
     * this just returns the URI.
     * 
     * @param uriString   the URI to augment
     * @return            the augmented URI, or just {@code uriString} if not part of a transaction
     * @throws ProductDefinitionException for an unexpected resource exception
     */
    String getRequestUri(String uriString) throws ProductDefinitionException
    {
    	// Without a transaction the URI is returned unchanged. With one, "?" and the transaction's
    	// query string are always appended, so uriString should not already hold a query.
    	if (transaction == null)
    		return uriString;
    	
    	return uriString + "?" + transaction.getStorageUriQueryString();
    }
    
    
    
    void setResource(AbstractResource resource)
    {
    	this.resource = resource;
    }
    
    
    
    AbstractResource getResource()
    {
    	return resource;
    }
    
    
    
    ResourceTransaction getTransaction()
    {
    	return transaction;
    }
    
    
    
    void setTransaction(ResourceTransaction transaction)
    {
    	this.transaction = transaction;
    }
    
    
    
    ResourceRequestListener getListener()
    {
    	return storageRequestListener;
    }
    
    
    
    void setListener(ResourceRequestListener listener)
    {
    	this.storageRequestListener = listener;
    }
    
    
    
    /**
     * Sets the HTTP response to this resource request.
     * 
     * @param response    the HTTP response data
     * @param errors      a collection of errors to which to add any problems
     * @throws ProductDefinitionException if a fatal error occurred processing the response data
     */
    void setHttpResponse(HttpResponse response, Collection<PdError> errors) throws ProductDefinitionException
    {
        // The response is rejected before it is stored, so a null can never make hasResponse()
        // report an executed request.
        if (response == null)
            throw new NullPointerException("null response");
        
        // The field is stored before processResponse() runs, because processResponse() gets only
        // the error collection and has to read the response through the field or
        // getHttpResponse().
        this.response = response;
        processResponse(errors);
    }
    
    
    
    /**
     * Returns the response to this resource request. The response is set using {@link #setHttpResponse(HttpResponse, Collection)}.
     * This method may return null if the response does not yet exist.
     * 
     * @return    the response, may be null if the request has not ben executed
     */
    HttpResponse getHttpResponse()
    {
        return response;
    }
    
    
    
    /**
     * Returns true if this resource request has already been executed.
     * 
     * @return    true if {@link #getHttpResponse()} returns non-null
     */
    boolean hasResponse()
    {
    	if (response != null)
    		return true;
    	
    	return false;
    }
    
    
    
    /**
     * Returns the HTTP status code from the resource response. If the resource response has not
     * yet been set, this throws an {@link IllegalStateException}.
     * 
     * @return    the status code from the resource response
     */
    int getResponseStatusCode()
    {
        if (response == null)
            throw new IllegalStateException("Cannot get status code before request has been executed.");
        
        // Reached only once a response is set; the guard above turns the otherwise null response
        // into an IllegalStateException.
        return response.getStatusLine().getStatusCode();
    }
    
    
    /**
     * Calls the {@link ResourceRequestListener#storageRequestExecutedSuccessfully(AbstractResourceRequest)}
     * method on the listener assigned to this request (if there is a listener).
     * 
     * @param errors a collection of errors to which to add any problems
     */
    void callListener(Collection<PdError> errors)
    {
    	// With no listener this does nothing.
    	if (storageRequestListener != null)
    	{
    		try
    		{
                // Only ProductDefinitionException is caught and turned into errors, so the request
                // still counts as executed. Runtime exceptions from the listener propagate to the
                // caller.
                storageRequestListener.storageRequestExecutedSuccessfully(this);
    		}
    		catch (ProductDefinitionException exception)
    		{
    			errors.addAll(exception.getErrors());	
    		}
    	}
    }
    
    
    
    /**
     * Returns the {@link IResourceService} responsible for this resource request. This is the service of
     * the resource, or, if there is no resource, the service mapped to the frontside URI of this request.
     * 
     * @return   the service responsible for the resources in this request
     * 
     * @throws IllegalStateException if there is no resource and no frontside URI
     * @throws ProductDefinitionException for an unexpected resource exception
     */
    IResourceService<? extends AbstractResource> getResourceService() throws ProductDefinitionException
    {
    	// A resource always takes precedence. The frontside URI mapping is used only when there is
    	// no resource, and getFrontsideUri() is then always null here.
    	if (resource == null)
    	{
            Uri frontsideUri = getFrontsideUri();
            if (frontsideUri == null)
            {
                String message = "There is no resource, and no frontside URI has been defined. The service for this request cannot be determined.";
                throw new IllegalStateException(message);
            }
    		
            ResourceServiceMapping mapping = ProductDefinitionUtils.getResourceServiceMapping();
            return mapping.getResourceServiceForFrontsideUri(frontsideUri);
    	}
    	
    	return resource.getResourceService();
    }
    
    
    
    /**
     * Returns the HTTP request uri (see {@link HttpUriRequest}).
     * 
     * @return    the HTTP request
     * 
     * @throws ProductDefinitionException for an unexpected resource exception
     */
    abstract HttpUriRequest getHttpRequestInternal() throws ProductDefinitionException;
    
    
    
    /**
     * Builds the HTTP request uri (see {@link HttpUriRequest}) and adds the headers returned by
     * {@link IResourceService#getRequestHeadersForService()} to the request. The request is cached,
     * so that {@link #getCachedRequest()} returns it; each call builds a new request.
     *  
     * @return    the HTTP request
     * 
     * @throws ProductDefinitionException for an unexpected resource exception
     */
    HttpUriRequest getHttpRequest() throws ProductDefinitionException
    {
    	// Each call builds a new request and replaces the cached one, so headers added to an
    	// earlier request are not carried over.
    	request = getHttpRequestInternal();
    	
    	IResourceService<?> service = getResourceService();
    	Collection<Header> requestHeaders = service.getRequestHeadersForService();
    	// Service headers are added after the subclass has built the request. addHeader appends
    	// rather than replaces, so a header the subclass already set appears twice.
    	for (Header header: requestHeaders)
    	{
    		request.addHeader(header);
    	}
    	
    	return request;
    }
    
    
    
    /**
     * Returns the cached request uri (see {@link HttpUriRequest}), if {@link #getHttpRequest()} has
     * previously been called. Otherwise this method returns null. 
     *  
     * @return    the current cached HTTP request, or null if {@link #getHttpRequest()} has not yet been called
     */
    HttpUriRequest getCachedRequest()
    {
    	return request;
    }
    
    
    
    /**
     * Returns the frontside URI for this request, which is the frontside URI of the resource.
     * 
     * @return    the frontside URI for this storage request, or null if there is no resource
     * 
     * @throws ProductDefinitionException for an unexpected resource exception
     */
    Uri getFrontsideUri() throws ProductDefinitionException
    {
        if (resource == null)
            return null;
    	
        return resource.getFrontsideUri();
    }
    
    
    
    /**
     * Processes the HTTP response data into internal state data. Any problems found with the response
     * data are added to the collection of errors. This method is called by
     * {@link #setHttpResponse(HttpResponse, Collection)}.
     * 
     * @param errors    the collection of errors to which to report problems
     */
    abstract void processResponse(Collection<PdError> errors);
    
    
    
    /**
     * Processes the ETAG headers found in the response to a particular resource request. Any errors will
     * be reported in the collection of errors provided by the caller.
     * 
     * @param response       the results from a resource request
     * @param methodName     the method name for this resource request
     * @param requestUri     the request URI object
     * @param errors         the collection of errors to which to report problems
     */
    void processEtags(HttpResponse response, String methodName, Uri requestUri, Collection<PdError> errors)
    {
		// Only the first ETag header is read; any further ETag headers are ignored.
		Header header = response.getFirstHeader("ETag");
		if (header == null)
		{
			// If the service requires an etag, record an internal error; otherwise just log a debug message
	        IResourceService<?> service = resource.getResourceService();
	        
			StringBuilder builder = new StringBuilder();
			builder.append("The service ").append(service.getServiceName());
			builder.append(" gave an HttpResponse without an ETAG header on a ").append(methodName);
			builder.append(" with URI ").append(requestUri.asUriString()).append('.');
			
			// A missing ETag is an error only for services that require one. Either way the method
			// returns early, so the resource and transaction keep their previous ETags.
			if (service.etagHeaderRequired())
			{
				errors.add(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, builder.toString(), request, response));
				return;
			}
			
			ProductDefinitionUtils.getLogger().debug(builder.toString());
			return;
		}
		
		String etag = header.getValue();
		
		// If the resource is processed within a transaction, store the ETAGs in the transaction too.
		Header commitTxHeader = response.getFirstHeader("X-Jazz-Commit-ETag");
		// Stays null when the response has no X-Jazz-Commit-ETag header, and is passed to the
		// transaction as null.
		String commitTxEtag = null;
		if (commitTxHeader != null)
		{
			commitTxEtag = commitTxHeader.getValue();
		}
		
		ResourceTransaction transaction = getTransaction();
		// The resource's own ETag is always updated. A transaction, if present, is given both
		// ETags on top of that, so getIfMatchValue() can choose between them.
		resource.setEtag(etag);
		
		if (transaction != null)
		{
			transaction.setEtags(resource, etag, commitTxEtag);
		}
    }
    
    
    
    /**
     * Processes the Last-Modified headers found in the response to a particular resource request, setting
     * the last-modified date on the resource.
     * 
     * @param response    the results from a resource request
     */
    void processLastModified(HttpResponse response)
    {
		Header header = response.getFirstHeader("Last-Modified");
		if (header != null)
		{
	    	try
	    	{
	    	    // If the date cannot be parsed, the exception is logged and the resource keeps its
	    	    // previous last-modified value.
	    	    resource.setLastModified(ProductDefinitionUtils.parseRfc1123DateString(header.getValue()));
	    	}
			catch (ProductDefinitionException exception)
			{
				// This shouldn't happen, but log the issue if it does.
				exception.log();
			}
		}
    }
 
    
    
    /**
     * Processes any security context headers found in the response to a particular resource request,
     * setting the security context on the resource. The security context will be null if there is no
     * header, or if its value is empty or the public context.
     * 
     * @param response    the results from a resource request
     */
    void processSecurityContext(HttpResponse response)
    {
        // Starts as null and is always written to the resource. An absent or empty header, or
        // "_PUBLIC_CONTEXT", therefore clears any earlier security context.
        Uri securityContextUri = null;
        Header header = response.getFirstHeader("X-Jazz-Owning-Context");
        if (header != null)
        {
            String securityContext = header.getValue();
            if (!securityContext.isEmpty())
            {
                if (!securityContext.equals("_PUBLIC_CONTEXT"))
                {
                    securityContextUri = new Uri(securityContext);
                }
            }
        }
        resource.setSecurityContext(securityContextUri);
    }

    
    /**
     * Returns the ETAG value to be used on the If-Match header for any request for a specified resource.
     * This will either be the resource's ETAG, or the ETAG within the transaction for this resource.
     * 
     * @return    the resource ETAG use in If-Match headers
     */
    String getIfMatchValue()
    {
    	// Outside a transaction this is the resource's stored ETag. Inside one, the transaction
    	// decides which ETag applies to the resource.
    	if (transaction == null)
    	{
    		return resource.getEtag();
    	}
    	
    	return transaction.getEtagWithinTransaction(resource);
    }
    
    
    
    /**
     * Returns a String representation of this object. This method is provided primarily as an aid in
     * debugging.
     */
    @Override
    public String toString()
    {
        // Uses the cached request if there is one; otherwise a request is built without being
        // cached. Stays "?" if building the request throws.
        String requestUri = "?";
        try
        {
            HttpUriRequest httpRequest = (request != null) ? request : getHttpRequestInternal();
            requestUri = httpRequest.getRequestLine().getUri();
        }
        catch (ProductDefinitionException exception)
        {
            // This case is ignored - the requestUri will just remain "?".
        }
        catch (IllegalStateException exception)
        {
            // This case is ignored - the requestUri will just remain "?".
        }
    	
    	StringBuilder builder = new StringBuilder();
    	builder.append(getClass().getSimpleName()).append("(\"");
    	builder.append(requestUri).append("\")");
    	return builder.toString();
    }
}
