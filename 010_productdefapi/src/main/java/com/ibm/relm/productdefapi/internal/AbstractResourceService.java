/*
 * Holds a service's name, its serverside and frontside base URIs, a resource factory and an
 * optional bulk operations service, and implements most of IResourceService on top of them.
 * Resource URIs are mapped between the two sides by taking the part that relativeTo yields against
 * one base and appending it to the other base. Equality and hashing use only the name and the two
 * base URIs. Last-Modified headers are passed on to an IndexerDate only after setIndexerDate has
 * supplied one.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.Uri;

import org.apache.http.Header;

/**
 * This class simply implements most methods defined by {@link IResourceService}.
 * 
 */
abstract class AbstractResourceService<T extends AbstractResource> implements IResourceService<T>
{
	private String name;
	private Uri serversideServiceUri;
	private Uri frontsideServiceUri;
	private IResourceFactory<T> resourceFactory;
	private IBulkOperationsService bulkOperationsService;
	/**
	 * Created once per service and never replaced, so all callers of getListenerHandler share the
	 * same handler.
	 */
	private ResourceServiceListenerHandler listenerHandler = new ResourceServiceListenerHandler();
	/**
	 * Stays null until setIndexerDate is called; while null, processLastModifiedHeader does
	 * nothing.
	 */
	private IndexerDate indexerDate = null; 
	
	
	
	/**
	 * Name, both base URIs and the factory must be non-null, because equals, hashCode and the URI
	 * mapping methods dereference them without checks.
	 */
	AbstractResourceService(String name,
                            Uri serversideServiceUri,
                            Uri frontsideServiceUri,
	                        IResourceFactory<T> resourceFactory,
	                        IBulkOperationsService bulkOperationsService)
	{
		if (name == null)
			throw new NullPointerException("null name");
		
		if (serversideServiceUri == null)
			throw new NullPointerException("null serversideServiceUri");
		
		if (frontsideServiceUri == null)
			throw new NullPointerException("null frontsideServiceUri");
		
		if (resourceFactory == null)
			throw new NullPointerException("null resourceFactory");
		// bulkOperationService may be null
		
		this.name = name;
		this.serversideServiceUri = serversideServiceUri;
		this.frontsideServiceUri = frontsideServiceUri;
		this.resourceFactory = resourceFactory;
		this.bulkOperationsService = bulkOperationsService;
	}
	
	
	
    @Override
	public String getServiceName()
	{
		return name;
	}
	
	
	
    @Override
	public IResourceFactory<T> getResourceFactory()
	{
		return resourceFactory;
	}
	
	
	
    @Override
	public Uri getServersideServiceUri()
	{
		return serversideServiceUri;
	}
	
	
	
    @Override
	public Uri getFrontsideResourceUri(String name)
	{
		// Joins the string conversion of the frontside base URI, a '/' and the given name; the
		// name is used as it stands.
		return new Uri(frontsideServiceUri + "/" + name);
	}
	
	
	
    @Override
	public Uri getFrontsideResourceUri(Uri serversideResourceUri) throws ProductDefinitionException
	{
		// A null result means the serverside URI does not lie under this service's serverside
		// base, and that case is reported as an internal error rather than mapped.
		Uri result = serversideResourceUri.relativeTo(serversideServiceUri);
		if (result == null)
		{
			PdError error = new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
			                            "Resource service " + toString() +
			                            " could not map serverside resource URI " +
			                            serversideResourceUri + " to a frontside resource URI");
			throw new ProductDefinitionInternalException(error);
		}
		
		return new Uri(frontsideServiceUri.asUriString() + result.asUriString());
	}
	
	
	
    @Override
	public Uri getServersideResourceUri(Uri frontsideResourceUri) throws ProductDefinitionException
	{
    	// Mirror of the serverside-to-frontside mapping, with the roles of the two base URIs
    	// swapped.
    	Uri result = frontsideResourceUri.relativeTo(frontsideServiceUri);
		if (result == null)
		{
			PdError error = new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
			                            "Resource service " + toString() +
			                            " could not map frontside resource URI " +
			                            frontsideResourceUri + " to a serverside resource URI");
			throw new ProductDefinitionInternalException(error);
		}
		
		return new Uri(serversideServiceUri.asUriString() + result.asUriString());
	}
	
	
	
	@Override
    public boolean matchesFrontsideUri(Uri frontsideResourceUri)
	{
		 // Same test that getServersideResourceUri makes, but a failing test gives false instead
		 // of an exception.
		 Uri result = frontsideResourceUri.relativeTo(frontsideServiceUri); 
		return (result != null);
	}
	
	
	
	@Override
    public boolean matchesServersideUri(Uri serversideResourceUri)
	{
		Uri result = serversideResourceUri.relativeTo(serversideServiceUri);
		return (result != null);
	}
	
	
	
    @Override
	public String getContentEncoding()
	{
		// The encoding is fixed for every service unless a subclass overrides this.
		return "UTF-8";
	}
	
	
	
    @Override
	public IBulkOperationsService getBulkOperationsService()
	{
		// May be null, since the constructor accepts a null bulk operations service.
		return bulkOperationsService;
	}
    
    
    
    @Override
    public ResourceServiceListenerHandler getListenerHandler()
    {
        return listenerHandler;
    }
    
    
    
    /**
     * Sets an {@link IndexerDate} that will be used in all {@link #processLastModifiedHeader(Header)}
     * calls. 
     * 
     * @param indexerDate    the indexer date to pass Last-Modified headers to, may be null
     */
    void setIndexerDate(IndexerDate indexerDate)
    {
        // Replaces any earlier indexer date; passing null stops forwarding Last-Modified headers.
        this.indexerDate = indexerDate;
    }
    
    
    
    @Override
    public void processLastModifiedHeader(Header lastModifiedHeader)
    {
        if (indexerDate != null)
        {
            indexerDate.processLastModifiedHeader(lastModifiedHeader);
        }
    }
	


	/**
	 * Tests whether the passed in object is functionally equivalent to this object.
	 * This is based on whether they have the same name, the same serverside service URI, and
	 * the same frontside service URI.
	 * 
	 * @param otherObject   the object to compare to this object
	 * 
	 * @return              true if the passed objects are functionally equivalent
	 * 
	 * @see                 Object#equals(Object)
	 */
	public boolean equals(Object otherObject)
	{
		// Because of instanceof, services of different concrete subclasses can still be equal; the
		// factory and the bulk operations service take no part in the comparison.
		if (otherObject instanceof AbstractResourceService<?>)
		{
			AbstractResourceService<?> otherService = (AbstractResourceService<?>) otherObject;
			if (name.equals(otherService.name) &&
					serversideServiceUri.equals(otherService.serversideServiceUri) &&
					frontsideServiceUri.equals(otherService.frontsideServiceUri))
				return true;
			
			return false;
		}
		
		return false;
	}
	
	
	
	/**
	 * @see Object#hashCode()
	 */
	public int hashCode()
	{
		// Combines the same three fields that equals compares, so equal services get equal hash
		// codes; the int arithmetic may wrap.
		int result = 13 * name.hashCode() +
                     19 * serversideServiceUri.hashCode() +
                     frontsideServiceUri.hashCode();
		return result;
	}
	
	
	
	/**
	 * Returns a brief descriptive of this object that includes the service name and
	 * the resource URIs.
	 */
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		// This text is also put into the mapping error messages built above.
		builder.append(getClass().getSimpleName()).append("(name=\"").append(name);
		builder.append("\", serversideServiceUri=\"").append(serversideServiceUri);
		builder.append("\", frontsideServiceUri=\"").append(frontsideServiceUri);
		builder.append("\")");
		return builder.toString();
	}
	
}
