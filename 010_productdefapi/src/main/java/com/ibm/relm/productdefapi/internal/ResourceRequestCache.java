package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A cache of RDF resources and resource mutation requests.
 * <p>
 * The cache is implemented using two maps, both keyed by the resource URI. One map contains the resources, the other
 * contains the resource mutation requests that have not been executed yet.
 */
class ResourceRequestCache
{
	/**
	 * The resources, keyed by resource URI.
	 * <p>
	 * The resource map has (1) resources of added requests and (2) resources that were added or loaded without a
	 * request.
	 */
	private final Map<Uri, AbstractResource> resourceForUri = new HashMap<Uri, AbstractResource>();

	/**
	 * {@link AbstractResourceRequest} objects that have not been executed yet.
	 * <p>A linked hash map is used so that the requests are executed in the order that {@link #addRequest} added them.
	 */
	private final Map<Uri, AbstractResourceRequest> requestForUri = new LinkedHashMap<Uri, AbstractResourceRequest>();

  /**
   * May be null.
   */
  private final TransactionRunnable<?> transactionRunnable;
  
  /**
   * Can be null
   */
  private final AuditStorageRequestListener auditListener;
  
  /**
   * Can be null. If not null, then every mutating request will include this transaction.
   */
  private ResourceTransaction transaction = null;
  
	/**
	 * @param transactionRunnable provides the transaction and grants locks. May be null.
	 * @param auditListener writes the audit resources after the requests are executed. May be null.
	 */
	ResourceRequestCache(TransactionRunnable<?> transactionRunnable, AuditStorageRequestListener auditListener)
	{
		this.transactionRunnable = transactionRunnable;
		if (this.transactionRunnable != null)
		  this.transaction = transactionRunnable.getTransaction();
		this.auditListener = auditListener;
	}

	private void addRequest(AbstractResourceRequest request) throws ProductDefinitionException
	{
		Uri uri = request.getFrontsideUri();
		// Replaces any resource already cached for this URI. Replacing a key in the LinkedHashMap
		// keeps its original position in the execution order.
		resourceForUri.put(uri, request.getResource());
		requestForUri.put(uri, request);
	}

	/**
	 * Adds a create resource request to the request cache if it does not already have a request for the resource.
	 * Does nothing if it already has a create request for the resource.
	 * @throws IllegalArgumentException if an update or delete request has already been added for the same resource
	 */
	void addCreateRequest(AbstractResource resource) throws ProductDefinitionException
	{
		// Create is refused after an update or a delete; a second create is a no-op.
		AbstractResourceRequest existingRequest = requestForUri.get(resource.getFrontsideUri());
		if (existingRequest == null)
		{
			addRequest(new CreateResourceRequest(resource, transaction, auditListener));
		}
		else if (!(existingRequest instanceof CreateResourceRequest))
		{
			throw new IllegalArgumentException("Cannot add a create request after a " + existingRequest.getClass().getSimpleName());
		}
	}

	/**
	 * Adds an update resource request to the request cache if it does not already have a request for the resource.
	 * Does nothing if it already has a create or update request for the resource.
	 * @throws IllegalArgumentException if this has a delete request for the resource
	 */
	void addUpdateRequest(AbstractResource resource) throws ProductDefinitionException
	{
		AbstractResourceRequest existingRequest = requestForUri.get(resource.getFrontsideUri());
		if (existingRequest == null)
		{
			addRequest(new UpdateResourceRequest(resource, transaction, auditListener));
		}
		else if (!(existingRequest instanceof CreateResourceRequest) &&
		         !(existingRequest instanceof UpdateResourceRequest))
		{
			throw new IllegalArgumentException("Cannot add an update request after a " + existingRequest.getClass().getSimpleName());
		}
	}

	/**
	 * Adds a delete resource request to the request cache. If a request to create the resource exists, it removes the
	 * create request instead. If a delete request exists, it does nothing.
	 * @throws IllegalArgumentException if an update request for the resource already exists
	 */
	void addDeleteRequest(AbstractResource resource) throws ProductDefinitionException
	{
		AbstractResourceRequest existingRequest = requestForUri.get(resource.getFrontsideUri());
		if (existingRequest == null)
		{
			addRequest(new DeleteResourceRequest(resource, transaction, auditListener, false));
		}
		else if (existingRequest instanceof CreateResourceRequest)
		{
			// A create followed by a delete cancel out: no request is sent, but the resource stays
			// in the resource map.
			requestForUri.remove(resource.getFrontsideUri());
		}
		else if (!(existingRequest instanceof DeleteResourceRequest))
		{
			throw new IllegalArgumentException("Cannot add a delete request after a " + existingRequest.getClass().getSimpleName());
		}
	}

	/**
	 * Puts a resource in the resource map without adding a request for it, replacing any resource that is cached for
	 * the same URI.
	 */
	void addResource(AbstractResource resource)
	{
		resourceForUri.put(resource.getFrontsideUri(), resource);
	}

	/**
	 * Returns the cached version of the resource in this resource cache.
	 * @return null if that resource does not exist in the cache
	 * @throws IllegalArgumentException if the resource at uri is not an instance of the specified <code>resourceClass</code>.
	 */
	@SuppressWarnings("unchecked")
	<T extends AbstractResource> T getResource(Uri uri, Class<T> resourceClass)
	{
		AbstractResource resource = resourceForUri.get(uri);
		if (resource == null) return null;
		
		// A cached resource of another class is an error rather than a miss.
		if (!resourceClass.isInstance(resource))
		{
			throw new IllegalArgumentException(
				"The resource at " + uri.asUriString() + " is of type " + resource.getClass().getName() +
				" but was expected to be of type " + resourceClass.getName());
		}
		
		return (T)resourceClass.cast(resource);
	}

	/**
   * Returns the cached version of the resource in this resource cache. If that resource is not cached yet, it gets
   * the resource from its server and puts it in this cache.
   * @throws IllegalArgumentException if the resource at uri is not an instance of the specified <code>resourceClass</code>.
   */
	@SuppressWarnings("unchecked")
  <T extends AbstractResource> T getResourceAndCache(Uri uri, Class<T> resourceClass) throws ProductDefinitionException
  {
	  T resource = getResource(uri, resourceClass);
    if (resource == null)
		{
      // Cached without a request, so executeRequests does not write it back.
      resource = ResourceUtils.getResource(uri, resourceClass);
      resourceForUri.put(uri, resource);
		}
    
		return resource;
  }

	
	/**
	 * Returns true if the resource map contains a resource for the specified URI.
	 */
	boolean containsResource(Uri uri)
	{
		return resourceForUri.containsKey(uri);
	}

	/**
	 * If this is a transaction request cache, then this asks the transaction to grant the lock on the specified
	 * resource.
	 */
	void grantLock(Uri resourceRequiringLockUri) throws ProductDefinitionException
	{
		// Without a transactionRunnable this does nothing.
		if (transactionRunnable != null) transactionRunnable.grantLock(resourceRequiringLockUri);
	}

	/**
	 * Executes every pending request, clears the requests, and writes the audit resources if <code>auditListener</code>
	 * is not null.
	 */
	void executeRequests() throws ProductDefinitionException
	{
		// Requests run in the order they were first added. They are cleared only if execution
		// returns normally; on an exception they stay pending.
		ProductDefinitionUtils.executeResourceRequests(requestForUri.values());
		requestForUri.clear();
		
		// Audit resources are written only after every request executed without an exception.
		if (auditListener != null) auditListener.writeAuditResources(transaction);
	}

	int getNumberOfRequests()
	{
		return requestForUri.size();
	}

	/**
	 * Returns all of the requests in this request cache.
	 * <p>
	 * You cannot modify the returned collection.
	 */
	Collection<AbstractResourceRequest> getRequests()
  {
	  // A read-only view backed by the map; executeRequests empties it.
	  return Collections.unmodifiableCollection(requestForUri.values());
  }

  /**
	 * Returns the URIs for all the cached resources. You cannot modify the returned set.
	 */
	Set<Uri> getCachedResourceUris()
	{
		// A read-only view backed by the map, so later additions show through.
		return Collections.unmodifiableSet(resourceForUri.keySet());
	}
}
