/*
 * Builds and interprets an HTTP PUT that stores a changed resource on its resource service. The
 * constructor settles whether the PUT is conditional and registers the resource with an optional
 * transaction. getHttpRequestInternal then builds the headers and body, and processResponse turns
 * the status code into either success handling or PdError entries. With a transaction, the
 * resource's success callback waits for the commit; without one it runs at once.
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
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;

class UpdateResourceRequest
	extends	AbstractResourceRequest
{
	
	/**
	 * When true the PUT is sent with If-Match "*", so the server accepts it whatever the stored
	 * version.
	 */
	private boolean	force	= false;
	
	UpdateResourceRequest (
			AbstractResource							resource,
			ResourceTransaction							transaction,
			ResourceRequestListener						listener ,
			boolean										force)
	{
		super(resource, transaction, listener);
		if (resource == null)
		{
			throw new NullPointerException("null resource");
		}
		else if (getIfMatchValue() == null)
		{
			// With no If-Match value, the request is allowed only if the service does not demand
			// ETags, and the update is then forced whatever the force argument says; failing to
			// reach the service becomes an IllegalStateException.
			try {
				if (getResourceService().etagHeaderRequired()==true)
					throw new IllegalStateException("Resource has null Etag.");
			} catch (ProductDefinitionException e) {
				throw new IllegalStateException("Could not get resourceService: " + e.getMessage());
			}
			this.force = true;
		} 
		else 
		{
			this.force = force;
		}
		// The resource is registered with the transaction as soon as the request is built, before
		// any HTTP call is made.
		if (transaction != null)
		{
			transaction.registerResource(resource);
		}
	}
	
	UpdateResourceRequest (
			AbstractResource							resource,
			ResourceTransaction							transaction,
			ResourceRequestListener						listener)
	{
		this(resource, transaction, listener, false);
	}
	
    UpdateResourceRequest (AbstractResource resource)
	{
		this(resource, null, null, false);
	}
	
	@Override
	HttpUriRequest getHttpRequestInternal() throws ProductDefinitionException
	{
		AbstractResource    resource        = getResource();
		IResourceService<?> resourceService = resource.getResourceService();
		if (resourceService.isSupported(HttpPut.class))
		{
			ResourceTransaction transaction = getTransaction();
			// A PUT cannot be built for a transaction that has already committed.
			if (transaction != null && transaction.isCommitted())
			{
				throw new IllegalStateException("Transaction has already been commited");
			}
			HttpPut put = new HttpPut(getRequestUri(resource.getServersideUri().asUriString()));
		    put.addHeader("Content-Type", ProductDefinitionUtils.truncateAtFirstCRLF(resourceService.getHttpContentType()));
		    put.addHeader("Content-Encoding", ProductDefinitionUtils.truncateAtFirstCRLF(resourceService.getContentEncoding()));
		    String ifMatchValue = getIfMatchValue();
		    if (force || ifMatchValue == null) {
		    	ifMatchValue = "*";
		    }
		    put.addHeader("If-Match", ifMatchValue);
		    Uri securityContext = resource.getSecurityContext();
		    // No owning-context header is sent when there is no security context or it is the
		    // literal _PUBLIC_CONTEXT.
		    if (securityContext != null && !securityContext.asUriString().equals("_PUBLIC_CONTEXT"))
		    {
			    put.addHeader("X-Jazz-Owning-Context", ProductDefinitionUtils.truncateAtFirstCRLF(securityContext.asUriString()));
		    }
		    put.setEntity(resource.getHttpEntity());
		    return put;
		}
		else
		{
			throw new UnsupportedOperationException("Service " + resourceService.getServiceName() + " does not support PUT");
		}
	}

	@Override
	void processResponse (Collection<PdError> errors)
	{
		AbstractResource	resource	= getResource();
		HttpResponse		response	= getHttpResponse();
		int					statusCode	= response.getStatusLine().getStatusCode();
		// On 200 the ETag, Last-Modified and security context are recorded first; the success
		// callback and listener run only if none of those steps added an error.
		if (statusCode == 200)
		{
			processEtags(response, "PUT",  getResource().getServersideUri(), errors);
			processLastModified(response);
			Header firstHeader = response.getFirstHeader("Last-Modified");
			resource.getResourceService().processLastModifiedHeader(firstHeader);
			processSecurityContext(response);
			if (errors.isEmpty())
			{
				ResourceTransaction transaction = getTransaction();
				if (transaction == null)
				{
					resource.processSuccessfulUpdate();
				}
				else
				{
					// Inside a transaction, processSuccessfulUpdate is deferred until the
					// transaction calls its commit listeners.
					transaction.addCommitListener(new UpdateCommitListener(resource));
				}
				callListener(errors);
			}
		}
		else if (statusCode == 412)
		{
			// 412 means the If-Match check failed. For an item version a user-facing "modified
			// since viewed" error is added first; if its title cannot be read that error is
			// dropped. The generic update error is added in every case.
			if (resource instanceof ItemVersionResource)
			{
				try
				{
					ItemVersionResource itemVersion = (ItemVersionResource) resource;
					errors.add(new PdError (ErrorDefinition.PRODUCT_HAS_BEEN_MODIFIED_SINCE_VIEWED,
											itemVersion.getTitleString(),
											getCachedRequest(),
											response));
				}
				catch (ProductDefinitionException ignored)
				{
					// This error will be added below, so no reporting necessary here
				}
			}
			errors.add(new PdError (ErrorDefinition.COULD_NOT_UPDATE_RESOURCE, resource.getFrontsideUriForErrorReporting(), getCachedRequest(), response));
		}
		else if (statusCode == 404)
		{
			resource.getResourceService().handleNotFoundHttpResponse(this, response, errors);
		}
		else if (statusCode == 302)
		{
			// A 302 is only logged, not collected in errors, and then surfaces to the caller as a
			// RuntimeOAuthException.
			new PdError (ErrorDefinition.COULD_NOT_UPDATE_RESOURCE, resource.getFrontsideUriForErrorReporting(), getCachedRequest(), response).log();
			throw new RuntimeOAuthException();
		}
		else
		{
			// Any other status adds the service's generic user error followed by the update error.
			errors.add(resource.getResourceService().getErrorForUserForUnexpectedError());
			errors.add(new PdError (ErrorDefinition.COULD_NOT_UPDATE_RESOURCE, resource.getFrontsideUriForErrorReporting(), getCachedRequest(), response));
		}
	}
	
	/**
	 * Deferred success handler bound to one resource; one is added per successful request, so a
	 * transaction holds one for each updated resource.
	 */
	private static class UpdateCommitListener
		implements	ResourceTransaction.CommitListener
	{

		private AbstractResource resource;
		
		UpdateCommitListener (AbstractResource resource)
		{
			this.resource = resource;
		}
		
		@Override
		public void notifyCommitted(ResourceTransaction transaction)
		{
			resource.processSuccessfulUpdate();
		}
		
	}
	
	/**
	 * Equality and hash depend only on the wrapped resource, so two requests for the same resource
	 * are equal even with different transactions, listeners or force flags.
	 */
	@Override
	public boolean equals(Object otherObject)
	{
		if (otherObject instanceof UpdateResourceRequest)
		{
			UpdateResourceRequest otherRequest = (UpdateResourceRequest) otherObject;
			return getResource().equals(otherRequest.getResource());
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public int hashCode()
	{
		return getResource().hashCode();
	}
	
	/**
	 * Builds non-forced requests in the iteration order of resources, all sharing one transaction
	 * and listener; an empty collection gives an empty list.
	 */
	static List<UpdateResourceRequest> getUpdateResourceStorageRequests (
			Collection<? extends AbstractResource>	resources,
			ResourceTransaction						transaction,
			ResourceRequestListener					listener )
	{
		if (resources == null)
		{
			throw new NullPointerException("null resources");
		}
		List<UpdateResourceRequest> updateRequests = new ArrayList<UpdateResourceRequest>();
		for(AbstractResource resource : resources)
		{
			updateRequests.add(new UpdateResourceRequest(resource, transaction, listener));
		}
		return updateRequests;
	}
}
