package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.AdditionalCacheContent;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.ResourceCacheListener;
import com.ibm.relm.productdefapi.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is responsible for collecting resources that trigger
 * loading of additional resources associated with a particular
 * additional cache content request. Whenever a new type of additional
 * content is created, it must be supported by the 
 * {@link #fillAdditionalContent()} method.
 *
 */
class AdditionalCacheContentCollector implements ResourceCacheListener
{
    /**
     * Filled through the cache listener callbacks while the cache loads; a removal deletes only
     * the first matching entry.
     */
    private List<AbstractResource> resources = new ArrayList<AbstractResource>();
    private ResourceCache resourceCache;



    /**
     * Registers this object as a listener to the resource cache.
     * 
     * @param resourceCache    the resource cache being loaded, may be null
     */
    AdditionalCacheContentCollector(ResourceCache resourceCache)
    {
    	this.resourceCache = resourceCache;
    	// With a null cache nothing is registered, and fillAdditionalContent() returns without
    	// doing anything.
    	if (resourceCache != null)
    		resourceCache.addListener(this);
    }



    @Override
    public void resourceAdded(AbstractResource resource)
    {
        resources.add(resource);
    }



    @Override
    public void resourceRemoved(AbstractResource resource)
    {
        resources.remove(resource);
    }



    /**
     * Discontinues listening to the resource cache.
     */
    void close()
    {
    	if (resourceCache != null)
    		resourceCache.removeListener(this);
    }



    /**
     * Retrieves the requested additional cache content for the resource
     * collected by this object.
     */
    void fillAdditionalContent()
    {
        // Stops listening first, so user resources loaded below are not collected as new triggers.
        close();
        if (resourceCache == null)
            return;
        
        // Clears the outcome of any earlier run, so a stale exception is not reported after a
        // successful one.
        resourceCache.setAdditionalContentException(null);
        
        // Retrieve all Jazz user details.
        if (resourceCache.getAdditionalContent().contains(AdditionalCacheContent.JAZZ_USER_INFO))
        {
            String jtsUserServiceUrl = ProductDefinitionUtils.getJfsServices().getJfsUserService()
                    .getServersideServiceUri().asUriString();
            
            try
            {
                // A set, so a user shared by several resources is fetched only once.
                Set<Uri> userUris = new HashSet<Uri>();
                
                // Iterate through the resources.
                for (AbstractResource resource : resources)
                {
                    if (resource instanceof JazzUsersAssociation)
                    {
                        Set<Uri> userUrisForResource = ((JazzUsersAssociation) resource).getAssociatedJazzUsers();
                        
                        // Collect all those that start with the JTS user service URL.
                        for (Uri userUri : userUrisForResource)
                        {
                            // Only URIs under the JTS user service are loaded; other user URIs are
                            // skipped.
                            if (userUri.asUriString().startsWith(jtsUserServiceUrl))
                            {
                                userUris.add(userUri);
                            }
                        }
                    }
                }
                
                // Load the collected user resources into the resource cache.
                if (!userUris.isEmpty())
                {
                    // Nothing is requested when no matching users were found.
                    ResourceUtils.getResources(userUris, AbstractResource.class, resourceCache);
                }
            }
            catch (ProductDefinitionException exception)
            {
                exception.log();
                // The failure is logged and stored on the cache, not thrown, so the caller's load
                // still completes.
                resourceCache.setAdditionalContentException(exception);
            }
        }
    }
}
