/*
 * Builds and interprets the HTTP DELETE for a resource, either from a resource object or from a
 * bare frontside URI. Both constructors settle the frontside and serverside URIs, the service and
 * the If-Match value up front, and the request is later built from these fields.
 * getHttpRequestInternal sends If-Match, plus the owning context when one is set. processResponse
 * clears the resource's ETag and existence flag on 200, and maps 412, 404, 302 and other statuses
 * to errors or an exception.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.frontservice.RuntimeOAuthException;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpUriRequest;

public class DeleteResourceRequest extends AbstractResourceRequest {
	
	
	private Uri frontsideUri = null;
	private Uri serversideUri = null;
	/**
	 * Holds the resource's ETag, or "*" when forced, when the service allows a missing ETag, or
	 * when the request was made from a URI.
	 */
	private String ifMatchValue = null;
	private IResourceService<?> resourceService;
	private Uri securityContext = null;

	
	/*===================================================
		cons            
	===================================================*/
	DeleteResourceRequest (AbstractResource resource, 
				ResourceTransaction transaction, 
				ResourceRequestListener listener, 
				boolean force) {
		
		super (resource, transaction, listener);
		if (resource == null) {throw new NullPointerException("null resource");}
		
		// With ETag "abc" and force false, "abc" is sent; with force true, "*" is sent. With no
		// ETag, "*" is sent unless the service requires an ETag header, in which case construction
		// throws.
		ifMatchValue = getIfMatchValue();
		resourceService = resource.getResourceService();

		if (ifMatchValue == null) {
			if (resourceService.etagHeaderRequired()) {
				throw new IllegalStateException ("Resource model has null Etag.");
			} else {
				ifMatchValue = "*";
			}
		} else if (force) {
			ifMatchValue = "*";
		}

		frontsideUri = resource.getFrontsideUri(); 
		if (frontsideUri == null) {
			throw new IllegalStateException ("Resource as a null frontside URI.");
		}
		
		serversideUri = resource.getServersideUri(); 
		if (frontsideUri == null) {
			throw new IllegalStateException ("Resource as a null serverside URI.");
		}
		
		
		// Registering happens only after the URI checks pass.
		if (transaction != null) {
			transaction.registerResource (resource);
		}

		// Read once here. The URI-based constructor leaves this null, so its request carries no
		// owning-context header.
		securityContext = resource.getSecurityContext();
	} // constructor
	

	/**
		Creates a delete request from a frontside URI alone, without a resource.
	*/
	public DeleteResourceRequest (Uri frontsideUri, ResourceTransaction transaction) throws ProductDefinitionException {
		// The resource and listener are null, so a 200 reply makes no resource updates and calls
		// no listener.
		super (null, transaction, null);
		if (frontsideUri == null) {throw new NullPointerException("null frontsideUri");}
		
		this.frontsideUri = frontsideUri; 
		// No ETag is known without a resource, so the delete is unconditional.
		ifMatchValue = "*";

		// The service is found from the frontside URI, and the serverside URI is derived from it
		// by that service.
		ResourceServiceMapping resourceServiceMapping = ProductDefinitionUtils.getResourceServiceMapping();
		resourceService = resourceServiceMapping.getResourceServiceForFrontsideUri (frontsideUri);
		serversideUri = resourceService.getServersideResourceUri (frontsideUri); 
	}


	DeleteResourceRequest (AbstractPdRdfResource resource) {
		// Unforced delete with no transaction or listener.
		this (resource, null, null, false);
	}
	
	/*===================================================
		methods            
	===================================================*/
	@Override
	Uri getFrontsideUri() throws ProductDefinitionException {
		return frontsideUri;
	}
	
	
	@Override
	HttpUriRequest getHttpRequestInternal() throws ProductDefinitionException  {
		// Checked at build time, not in the constructors, so an unsupported service fails only
		// when the request is built.
		if (!resourceService.isSupported (HttpDelete.class)){
			throw new UnsupportedOperationException ("Service " + resourceService.getServiceName() + " does not support DELETE");  
		}
		
		ResourceTransaction transaction = getTransaction();
		if (transaction != null && transaction.isCommitted()) {
			throw new IllegalStateException ("Transaction has already been commited");
		}
		

		// The target is the serverside URI fixed at construction.
		HttpDelete delete = new HttpDelete (getRequestUri (serversideUri.asUriString()));
		delete.addHeader ("If-Match", ProductDefinitionUtils.truncateAtFirstCRLF (ifMatchValue));
		
		if (securityContext != null&& !securityContext.asUriString().equals ("_PUBLIC_CONTEXT")) {
			delete.addHeader ("X-Jazz-Owning-Context", ProductDefinitionUtils.truncateAtFirstCRLF (securityContext.asUriString()));
		}
		
		return delete;
	} 
	
	
	@Override
	void processResponse (Collection<PdError> errors)  {
		HttpResponse response = getHttpResponse();
		int statusCode = response.getStatusLine().getStatusCode();
		
		// The listener runs before the service receives the Last-Modified header, which may be
		// null when absent.
		if (statusCode == 200) { // success
			AbstractResource resource = getResource();
			if (resource != null) {
				resource.setEtag (null); // Needed to make sure the Etag is null after successful processing.
				resource.setResourceExists (false);

				processLastModified (response);
				processSecurityContext (response);
				callListener(errors);
				
				Header newLastModified = response.getFirstHeader ("Last-Modified");
				resource.getResourceService().processLastModifiedHeader (newLastModified);
			}
			
		} else if (statusCode == 412) { // Precondition failed
			// For an ItemVersionResource, a modified-since-viewed error with its title is added
			// first. The generic delete error is added in every case.
			AbstractResource resource = getResource();
			try {
				if (resource != null && resource instanceof ItemVersionResource) {
					String displayname = ((ItemVersionResource) resource).getTitleString();
					errors.add (new PdError (ErrorDefinition.PRODUCT_HAS_BEEN_MODIFIED_SINCE_VIEWED, displayname));
				}
				
			} catch (ProductDefinitionException e) {
				// ignore: the generic delete error is still added below.
			}
			errors.add (new PdError (ErrorDefinition.COULD_NOT_DELETE_RESOURCE, frontsideUri.asUriString(), getCachedRequest(), response));
			
		} else if (statusCode == 404) { // not found
			// The service decides what a missing resource means and receives this request to do
			// so.
			resourceService.handleNotFoundHttpResponse (this, response, errors);
			
		} else if (statusCode == 302) {
			// As with create, a 302 is only logged, and the exception leaves processResponse.
			new PdError (ErrorDefinition.COULD_NOT_DELETE_RESOURCE, frontsideUri.asUriString(), getCachedRequest(), response).log();
			throw new RuntimeOAuthException();
			
		} else {
			// Two errors are added: the service's user-facing error, then the delete failure for
			// the frontside URI.
			errors.add (resourceService.getErrorForUserForUnexpectedError());
			errors.add (new PdError (ErrorDefinition.COULD_NOT_DELETE_RESOURCE, frontsideUri.asUriString(), getCachedRequest(), response));
		}

	} // processResponse
	
	
	@Override
	public boolean equals (Object otherObject) {
		if (otherObject instanceof DeleteResourceRequest) {
			DeleteResourceRequest otherRequest = (DeleteResourceRequest) otherObject;
			// Both constructors reject a null frontside URI, so this cannot fail. A resource-based
			// and a URI-based request for the same frontside URI are equal.
			return this.frontsideUri.equals (otherRequest.frontsideUri);
		} else {
			return false;
		}
	}
	
	
	@Override
	public int hashCode() {
		return frontsideUri.hashCode();
	}
	
	
	static List<DeleteResourceRequest> getDeleteResourceRequests (Collection<? extends AbstractPdRdfResource> resources, 
		ResourceTransaction transaction, ResourceRequestListener listener, boolean force) {
		
		// An empty collection gives an empty list. A resource that fails the constructor checks
		// aborts the call, after earlier resources have already been registered.
		if (resources == null) {throw new NullPointerException ("null resources");}
		List<DeleteResourceRequest> deleteRequests = new ArrayList<DeleteResourceRequest>();
		
		for (AbstractPdRdfResource model : resources) {
			deleteRequests.add (new DeleteResourceRequest (model, transaction, listener, force));
		}
		
		return deleteRequests;
	} // getDeleteResourceRequests
	
	
	static List<DeleteResourceRequest> getDeleteResourceRequests (Collection<? extends AbstractPdRdfResource> resources) {
		// Unforced requests with no transaction and no listener.
		return getDeleteResourceRequests (resources, null, null, false);
	}
	
	
} // class DeleteResourceRequest
