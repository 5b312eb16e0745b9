/*
 * Builds and interprets the HTTP POST that creates a resource on the server. The constructor
 * rejects a resource that already exists, clears its ETag and registers it with an optional
 * transaction. getHttpRequestInternal then posts the resource's entity to the service's serverside
 * URI and keeps that URI in postUri for processResponse. On a 201 reply the response's ETags,
 * Location, Last-Modified and security context are applied, and the resource is marked as
 * existing. processSuccessfulCreate then runs at once when there is no transaction, or through
 * CreateCommitListener once the transaction commits.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.frontservice.RuntimeOAuthException;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

class CreateResourceRequest extends AbstractResourceRequest {


	// The URI the POST was sent to, used when processing the ETags of the response.
	private Uri postUri;
	
	
	/**
	 * Content type set through setContentType before the request is built; null means the
	 * service's own content type is used.
	 */
	private String contentType = null;
	
	
	/*===================================================
		cons            
	===================================================*/
	CreateResourceRequest (AbstractResource resource, ResourceTransaction transaction, ResourceRequestListener listener) {
		super (resource, transaction, listener);
		// The null check comes after super because the constructor call must come first.
		if (resource == null) {throw new NullPointerException("null resource");}
		
		 // Needed to make sure the Etag is null after sucessful processing.
		if (resource.resourceExists()) {
			throw new IllegalStateException ("The resource already exists");
		}
		
		resource.setEtag (null);
		// A null transaction is allowed; the create then completes inside processResponse rather
		// than on commit.
		if (transaction != null) {
			transaction.registerResource (resource);
		}
	} // constructor
	
	
	CreateResourceRequest (AbstractResource resource) {
		// Create with no transaction and no listener.
		this (resource, null, null);
	} // constructor
	
	
	/*===================================================
		methods            
	===================================================*/
	void setContentType (String contentType) {
		this.contentType = contentType;
	}
	
	
	@Override
	HttpUriRequest getHttpRequestInternal() throws ProductDefinitionException {
		
		AbstractResource resource = getResource();
		
		// Checked again here as well as in the constructor, because the request is built later and
		// the resource's state can change in between.
		if (resource.resourceExists()) {
			throw new IllegalStateException ("The resource already exists");
		}
		
		IResourceService<? extends AbstractResource> resourceService = resource.getResourceService();
		
		if (!resourceService.isSupported (HttpPost.class) ){
			throw new UnsupportedOperationException ("Service " + resourceService.getServiceName() + " does not support POST");
		}
		
		ResourceTransaction transaction = getTransaction();
		// A committed transaction takes no further requests, so this fails before any HTTP object
		// is made.
		if (transaction != null && transaction.isCommitted()) {
			throw new IllegalStateException ("Transaction has already been commited");
		}
		

		// processResponse reads postUri for ETag processing, so this method must run before
		// processResponse.
		postUri = resourceService.getServersideServiceUri();
		HttpPost post = new HttpPost (getRequestUri (postUri.asUriString()));

		// The same name is used again in processResponse to work out which URI the Location header
		// must hold.
		String nameForCreate = resource.getResourceNameForCreate();
		if (nameForCreate != null) {
			post.addHeader ("Name", ProductDefinitionUtils.truncateAtFirstCRLF (nameForCreate));
		}
		
		String usedContentType = contentType;
		if (usedContentType == null) { // contentType can be set by setContentType(); otherwise the service's type is used
			usedContentType = resourceService.getHttpContentType();
		}
		post.addHeader ("Content-Type", ProductDefinitionUtils.truncateAtFirstCRLF (usedContentType));
		post.addHeader ("Content-Encoding", ProductDefinitionUtils.truncateAtFirstCRLF (resourceService.getContentEncoding()));
		
		Uri securityContext = resource.getSecurityContext();
		// No owning-context header is sent when the context is null or is the "_PUBLIC_CONTEXT"
		// marker.
		if (securityContext != null && !securityContext.asUriString().equals ("_PUBLIC_CONTEXT")) {
			post.addHeader ("X-Jazz-Owning-Context", ProductDefinitionUtils.truncateAtFirstCRLF (securityContext.asUriString()));
		}

		
		post.setEntity (resource.getHttpEntity());
				
		return post;
		
	} // getHttpRequestInternal
	
	
	
	
	/**
	 * A 201 status applies the results to the resource. A 302 status logs an error and throws
	 * RuntimeOAuthException. Any other status adds two errors: the service's user-facing error and
	 * a create failure.
	 */
	@Override
	void processResponse (Collection<PdError> errors) {
		AbstractResource resource = getResource();
		IResourceService<?> resourceService = resource.getResourceService();
		HttpResponse response = getHttpResponse();
		int statusCode = response.getStatusLine().getStatusCode();
		
		if (statusCode == 201) {
			
			processEtags (response, "POST", postUri, errors); 
			// Returns before Location is read or the resource changes if ETag processing added an
			// error. Errors already in the collection on entry also cause this return.
			if (!errors.isEmpty()) return;
			
			
			Header locationHeader = response.getFirstHeader ("Location");
			// Without Location the resource keeps its non-existing state and an internal error is
			// recorded.
			if (locationHeader == null) {
				errors.add (new PdError (ErrorDefinition.INTERNAL_ERROR_FOR_LOG, 
						"POST response is missing a LOCATION header", getCachedRequest(), response));
				return;
			}
			
			Uri actualServersideUri = new Uri (locationHeader.getValue());

			String nameForCreate = resource.getResourceNameForCreate();
			if (nameForCreate != null) {
				// When a name was sent, the Location must equal the serverside URI that the
				// service derives from that name. A mismatch records an internal error and leaves
				// the resource untouched.
				Uri expectedServersideUri = resourceService.getServersideResourceUri (nameForCreate);
				if (!actualServersideUri.equals (expectedServersideUri)) {
					errors.add (new PdError (ErrorDefinition.INTERNAL_ERROR_FOR_LOG, "POST response LOCATION header has a value of \"" 
							+ actualServersideUri.asUriString() + "\" when \"" + expectedServersideUri.asUriString() + "\" was expected.", 
							getCachedRequest(), response));
					return;
				}
			}


			processLastModified (response);
			// Read after processLastModified. getFirstHeader returns null when the header is
			// absent, so the service can receive null.
			Header finalLastModified = response.getFirstHeader ("Last-Modified");
			
			resourceService.processLastModifiedHeader (finalLastModified);
			
			processSecurityContext (response);

			try {
				// The serverside URI comes from Location, and the frontside URI is derived from it
				// by the service. Both are set before the existence flag.
				resource.setServersideUri (actualServersideUri);
				resource.setFrontsideUri (resourceService.getFrontsideResourceUri (actualServersideUri));
				resource.setResourceExists (true);
				
				ResourceTransaction transaction = getTransaction();
				// processSuccessfulCreate runs immediately here, or waits for the transaction's
				// commit through CreateCommitListener.
				if (transaction == null) {
					resource.processSuccessfulCreate();
				} else {
					transaction.addCommitListener (new CreateCommitListener (resource));
				}

				// The listener is reached only on a 201 reply whose checks and updates all passed.
				callListener (errors);
				
			} catch (ProductDefinitionException e) {
				// Errors from the setters, completion or listener are collected, not thrown. The
				// resource may already hold its new URIs when this happens.
				errors.addAll (e.getErrors());
				return;
			}
				
		} else if (statusCode == 302) {
			// On 302 the error is only logged, not added to errors, and the exception propagates
			// out of processResponse.
			new PdError (ErrorDefinition.COULD_NOT_CREATE_RESOURCE, resource.getFrontsideUriForErrorReporting(), getCachedRequest(), response).log();
			throw new RuntimeOAuthException();
			
		} else {
			errors.add (resourceService.getErrorForUserForUnexpectedError());
			errors.add (new PdError (ErrorDefinition.COULD_NOT_CREATE_RESOURCE, resource.getFrontsideUriForErrorReporting(), getCachedRequest(), response));
		}
		
	} // processResponse
	
	
	/**
	 * Holds only the resource and completes the create when the transaction reports its commit.
	 */
	private static class CreateCommitListener implements ResourceTransaction.CommitListener {
		
		private AbstractResource resource;
		
		
		CreateCommitListener (AbstractResource resource) {
			this.resource = resource;
		}
		
		
		@Override
		public void notifyCommitted (ResourceTransaction transaction) {
			resource.processSuccessfulCreate();
		}
	} // CreateCommitListener
	
	
	@Override
	Uri getFrontsideUri() throws ProductDefinitionException {
		try {
			// Uses the URI planned for the new resource, since the created one is not known until
			// the response arrives.
			return getResource().getFrontsideUriForNewResource();
		
		} catch (IllegalStateException e) {
			// We should have checked everything so throw this as an internal error.
			throw new ProductDefinitionInternalException (e);
		}
		
	} // getFrontsideUri
	
	
	@Override
	public boolean equals (Object otherObject) {
		if (otherObject instanceof CreateResourceRequest) {
			CreateResourceRequest otherRequest = (CreateResourceRequest) otherObject;
			// Equality and hashCode depend only on the resource. Two create requests for one
			// resource are therefore equal, whatever their transaction, listener or content type.
			return getResource().equals (otherRequest.getResource());
		} else {
			return false;
		}
	}
	
	
	@Override
	public int hashCode() {
		return getResource().hashCode();
	}
	
	
	static List<CreateResourceRequest> getCreateResourceRequests (Collection<? extends AbstractResource> resources, 
			ResourceTransaction transaction, ResourceRequestListener listener) {
		
		// An empty collection gives an empty list. One resource that already exists aborts the
		// whole call, after the earlier resources have already been registered with the
		// transaction.
		if (resources == null) {throw new NullPointerException ("null resources");}
		List<CreateResourceRequest> createRequests = new ArrayList<CreateResourceRequest>();
		
		for (AbstractResource resource : resources) {
			createRequests.add (new CreateResourceRequest (resource, transaction, listener));
		}
		
		return createRequests;
	} // getCreateResourceRequests
	
	
	static List<CreateResourceRequest> getCreateResourceRequests (Collection<? extends AbstractPdRdfResource> resources) {
		// Same as the general factory, but with no transaction and no listener.
		return getCreateResourceRequests (resources, null, null);
	}
	
	
	@Override
	public String toString() {
		// "?" is kept if building the request fails. Existing resources report their
		// error-reporting URI, and others report the URI in the built POST's request line.
		String frontsideUri = "?";
		try {
			AbstractResource resource = getResource();
			if (resource.resourceExists()) {
				frontsideUri = resource.getFrontsideUriForErrorReporting();
			} else {
				frontsideUri = getHttpRequest().getRequestLine().getUri();
			}
		} catch (ProductDefinitionException ex) {
			// ignore... we'll just use "?"
		}
		
		StringBuilder buffer = new StringBuilder();
		
		buffer.append (this.getClass().getSimpleName()).append ("(\"").append (frontsideUri).append ('"');
		
		String nameForCreate = getResource().getResourceNameForCreate();
		if (nameForCreate != null) {
			buffer.append (", name=\"").append (nameForCreate).append ('"');
		}
		
		buffer.append (')');
		
		return buffer.toString();
	}
	
	
} // class CreateResourceRequest
