package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

import java.util.HashSet;
import java.util.Set;

/**
 * Pd user context infrastructure resource. It records, per project area, the member resources
 * (such as named collections) that belong to a user.
  */
class UserContextResource extends AbstractPdRdfResource
{
	/** Resource name prefix. */
    static final String RESOURCE_NAME_PREFIX = "usercontext_";
    
    /**
     * Constructs a resource. Initializes the resource with the type ucr and the proper rdf type statement.
     */
    UserContextResource()
    {
        // The frontside URI starts empty and the model starts as a fresh in-memory model.
        // getUserContextResource sets the resource name afterwards, before the resource is created
        // on the server.
        super(RdfConstants.PD_EXT_RDF_TYPE_USER_CONTEXT, Uri.EMPTY, ModelFactory.createDefaultModel());
        
        // The type triple is stored in the model itself, so the resource content declares its own
        // RDF type.
        addStatementForObjectUri(RdfConstants.RDF_TYPE, RdfConstants.PD_EXT_RDF_TYPE_USER_CONTEXT);
    }
    
    /**
     * Adds the resource to the user context resource.
     * 
     * @param memberResource the resource
     * @param projectArea optional project area
     */
    void addMember(AbstractPdRdfResource memberResource, Uri projectArea)
    {
        // Null and empty project areas both become the Uri.EMPTY subject. removeMember normalizes
        // the same way, so both methods address the same statement. If only one of them changed,
        // removal would miss the statement that was added.
        if (projectArea == null)
        {
            projectArea = Uri.EMPTY;
        }
        else if (!projectArea.asUriString().isEmpty())
        {
            projectArea = convertProjectAreaToAbsoluteUri(projectArea);
        }
        
        addStatementForObjectUri(projectArea, memberResource.getPredicateToThisResource(), memberResource.getFrontsideUri());
    }

    private Uri convertProjectAreaToAbsoluteUri(Uri projectArea)
    {
        // Only a value beginning with "/" counts as relative. For example, "/pa/1" becomes the
        // service root URL followed by "/pa/1". Any other value is returned as is.
        if (!projectArea.asUriString().startsWith("/"))
        {
            // Return the project area unchanged if it is already an absolute URI
            return projectArea;
        }
        return new Uri(new StringBuilder(String.valueOf(ProductDefinitionUtils.getProductDefinitionServiceRootUrl())).append(projectArea.asUriString()).toString());
    }
    
	/**
     * Removes the resource from the user context resource.
     * 
     * @param memberResource the resource
     * @param projectArea optional project area
     */
    void removeMember(AbstractPdRdfResource memberResource, Uri projectArea)
    {
        if (projectArea == null)
        {
            projectArea = Uri.EMPTY;
        }
        else if (!projectArea.asUriString().isEmpty())
        {
            projectArea = convertProjectAreaToAbsoluteUri(projectArea);
        }

        // Removes exactly the triple that addMember adds for this member. If no such triple is
        // present, nothing changes.
        getModel().removeAll(projectArea.asResource(),
                             memberResource.getPredicateToThisResource().asProperty(), 
                             memberResource.getFrontsideUri().asResource());
    }
    
    /**
     * Returns the named collections owned by this user context resource.
     * 
     * @param projectArea the project area for selecting the collections
     * @return the named Collection (will be empty if none are found)
     */
    Set<Uri> getNamedCollections(Uri projectArea) throws ProductDefinitionException
    {
        if (projectArea == null)
        {
            projectArea = Uri.EMPTY;
        }
        else if (!projectArea.asUriString().isEmpty())
        {
            projectArea = convertProjectAreaToAbsoluteUri(projectArea);
        }

        // The subject is the project area normalized as in addMember. The result is a new set, so
        // callers may modify it.
        return new HashSet<Uri>(getObjectUris(projectArea.asResource(), 
                                              RdfConstants.PD_EXT_NAMED_COLLECTION.asProperty(), 
                                              false));
    }
    
    /**
     * Returns the resource name for the given user context resource.
     * @param user the user.
     * @return the name
     * @throws ProductDefinitionException
     */
    private static String getResourceName(Uri user) throws ProductDefinitionException
    {
    	// For example, a user whose resource name is "abc" gets "usercontext_abc".
    	return new StringBuilder(RESOURCE_NAME_PREFIX).append(user.getResourceName()).toString();
    }
    
    /**
     * Returns the existing or new user context resource for the given user. 
     * If the user context resource does not exist yet, it is created.
     *  
     * @param user the user for which we want a user context resource.
     * @return the user's context resource.
     * @throws ProductDefinitionException
     */
    static UserContextResource getUserContextResource(Uri user)
    		throws ProductDefinitionException
    {
    	String resourceName = getResourceName(user);
    	// The name depends only on the user, so each user has at most one user context resource at
    	// this URI.
    	Uri uri = ProductDefinitionUtils.getPdStorageService().getFrontsideResourceUri(resourceName);
    	
    	try 
    	{
    		// get it
        	return ResourceUtils.getResource(uri, UserContextResource.class);
    	}
    	catch (ProductDefinitionException e)
    	{
			// Only a "does not exist" error leads to creation. Every other error is rethrown
			// unchanged.
			if (e.getFirstInternalErrorDefinition().equals(ErrorDefinition.RESOURCE_DOES_NOT_EXIST))
    		{
    			// resource does not exist
				UserContextResource ucr = new UserContextResource();
    			// The name must be set before createResource, because the URI is derived from it.
    			ucr.setResourceNameForCreate(resourceName);
    			ucr.setCreatorIfNotAlreadySet();
    			ucr.setCreated();
    			ResourceUtils.createResource(ucr);
    			
    			return ucr;	
    		}
			throw e;
    	}
    }
}
