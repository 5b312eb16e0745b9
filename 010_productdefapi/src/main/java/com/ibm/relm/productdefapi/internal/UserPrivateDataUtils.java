package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.XmlLiteral;
import com.ibm.team.jfs.app.query.results.QueryResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class to create, update and delete named resources that are private to a user.
  */
final class UserPrivateDataUtils
{
    private UserPrivateDataUtils() throws UnsupportedOperationException
    {
       // Throwing here also blocks instantiation through reflection.
       throw new UnsupportedOperationException("Do not instantiate");   
    }
    
    /**
     * Returns the resource name for the given user with the provided name and prefix.
     * 
     * @param prefix resource name prefix
     * @param user user for which we compute the name
     * @param projectArea security context for the name 
     * @param name name
     * @param use512 use SHA-512 instead of SHA-256?
     * @return resource name
     * @throws ProductDefinitionException
     */
    static String getResourceNameForNamedResource(String prefix, Uri user, Uri projectArea, String name, boolean use512) 
            throws ProductDefinitionException
    {
		// The hashed plain text is "userName:projectAreaName:name", or "userName:name" when there
		// is no project area. For example, user "u1", project area "p7" and name "Mine" give
		// "u1:p7:Mine". The same title therefore maps to the same resource name within one user
		// and project area.
		String projectAreaPart = projectArea == null ? "" 
				                                     : new StringBuilder(String.valueOf(projectArea.getResourceName())).append(':').toString();
		String plainText = new StringBuilder(String.valueOf(user.getResourceName())).append(':').append(projectAreaPart).append(name).toString();
		
		return new StringBuilder(String.valueOf(prefix)).append(use512 ? ProductDefinitionUtils.getSha512UrlSafeHashKey(plainText)
				                                       : ProductDefinitionUtils.getSha256UrlSafeHashKey(plainText)).toString();
    }
    
    /**
     * Returns the resource name for the given user with the provided name and prefix.
     * 
     * @param prefix resource name prefix
     * @param user user for which we compute the name
     * @param name name
     * @param use512 use SHA-512 instead of SHA-256?
     * @return resource name
     * @throws ProductDefinitionException
     */
    static String getResourceNameForNamedResource(String prefix, Uri user, String name, boolean use512) 
            throws ProductDefinitionException
    {
    	// Passing a null project area leaves the project area segment out of the hashed text.
    	return getResourceNameForNamedResource(prefix, user, null, name, use512);
    }
    
    /**
     * Helper method that returns the set of names for resources of the given type for the given user.
     * It executes a SPARQL query, so it is somewhat expensive.
     *
     * @param rdfType the RDF type of the resources
     * @param user the user for which we are finding the names
     * 
     * @return the set of names (could be empty)
     * 
     * @throws ProductDefinitionException
     */
    static Set<String> getNames(Uri rdfType, Uri user) throws ProductDefinitionException
    {
        Map<String, Object> queryArguments = new HashMap<>();
        
        queryArguments.put("type", rdfType);
        queryArguments.put("user", user);
        // Binding "title" to a SparqlVariable leaves it as a result variable rather than a fixed
        // value.
        queryArguments.put("title", new SparqlVariable("title"));

        List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(SparqlQuery.TITLES_FOR_TYPE_AND_USER, queryArguments, ProductDefinitionUtils.getApiContextProjectArea(true));

        Set<String> names = new HashSet<>();
        
        for (QueryResult result : queryResults)
        {
            QueryResult.Binding binding = (QueryResult.Binding) result.getBindings().get("title");
            
            // Rows without a title binding are skipped. Duplicate titles collapse into one entry
            // in the set.
            if (binding != null)
            {
                names.add(XmlLiteral.getUnescapedStringForQueryBinding(binding));
            }
        }
        
        return names;
    }

    /**
     * Creates the resource.
     * 
     * @param resource the resource to create
     * @param kind type
     * @param prefix resource prefix
     * @param use512 true to use a SHA 512 value, false to use SHA 256
     * @param ucr user context resource
     * 
     * @throws ProductDefinitionException
     * @throws ResourceNameConflictException in case the name conflicts with an existing resource.
     */
    static void createResource(AbstractPdRdfResource resource, String kind, String prefix, boolean use512, UserContextResource ucr) 
            throws ProductDefinitionException, ResourceNameConflictException
    {
	    String title = resource.getTitleString();
	    // A null title throws NullPointerException and a blank title throws
	    // IllegalArgumentException, both before any request is sent.
	    validateName(title);
	
	    Uri user = resource.getCreator();
	    // The name is derived from creator, security context and title. Reusing a title therefore
	    // produces an existing name, and the server's 409 reports it as a conflict.
	    resource.setResourceNameForCreate(getResourceNameForNamedResource(prefix, user, resource.getSecurityContext(), title, use512));
	    
	    int ifMatchMaximumAttempt = ProductDefinitionProperties.getIfMatchMaximumAttempts();
	    int maxRetriesForTransactionConflict = ProductDefinitionProperties.getMaxRetriesForTransactionConflict();
	   
	    // The number of attempts to create a resource within a transaction
	    int numberOfAttemptsToCreateResource = 0;
	    int numberOfCommitAttempts = 0;
	    
	    // One transaction is reused for every attempt. It is rolled back between attempts and
	    // closed in the finally block.
	    ResourceTransaction transaction = new ResourceTransaction("Create " + kind);
	    
	    try {
            while (true)
            {
                // A fresh listener and fresh requests are built on every attempt, so audit entries
                // from a rolled-back attempt are never written.
                AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
                CreateResourceRequest createRequest = new CreateResourceRequest(resource, transaction, auditListener);
                UpdateResourceRequest ucrUpdateRequest = null;
                try {
                    ProductDefinitionUtils.executeResourceRequest(createRequest);
                    
                    if (ucr != null) 
                    {
                        // This counter only counts attempts that reach the user context resource
                        // update.
                        numberOfAttemptsToCreateResource++;
                        // This changes the in-memory model. After a retry reloads ucr, the
                        // statement is added again to the fresh copy.
                        ucr.addMember(resource, resource.getSecurityContext());
                        ucrUpdateRequest = new UpdateResourceRequest(ucr, transaction, auditListener);
                        ProductDefinitionUtils.executeResourceRequest(ucrUpdateRequest);
                    }

                    auditListener.writeAuditResources(transaction);
                    transaction.commit();
                    return;
                }
                catch (ProductDefinitionException e)
                {
                    // A 409 on the create means the name is already taken. That conflict is
                    // surfaced at once, without retrying.
                    if (createRequest.hasResponse() && createRequest.getResponseStatusCode() == 409) 
                    {
                        throw new ResourceNameConflictException(e);
                    }
                    else if (ucrUpdateRequest != null && ucrUpdateRequest.hasResponse() && ucrUpdateRequest.getResponseStatusCode() == 412) 
                    {
                        // A 412 on the user context update means its etag is stale. With a limit
                        // of 3, the fourth 412 throws.
                        if (numberOfAttemptsToCreateResource > ifMatchMaximumAttempt) {
                            throw new ProductDefinitionInternalException(
                                    Arrays.asList(new PdError(ErrorDefinition.RESOURCE_CONTENTION), 
                                                  new PdError(ErrorDefinition.REACHED_MAXIMUM_ATTEMPTS_TO_UPDATE_RESOURCE, 
                                                              Arrays.asList(ucr.getFrontsideUriForErrorReporting(), ifMatchMaximumAttempt))));
                        }
                        if (ucr != null)
                        {
                            // The UCR was changed on the server. We must get the new instance to continue, 
                            // or we repeat the same etag mismatch as above
                            ucr = ResourceUtils.getResource(ucr.getFrontsideUri(), UserContextResource.class);
                        }
                        // The created resource is rolled back too, so the next attempt creates it
                        // again.
                        transaction.rollback();
                    }
                    else 
                    {
                        throw e;
                    }
                }
                catch (ResourceTransaction.CommitFailedException exception)
                {
                    // A 409 at commit time is also a name conflict and is not retried.
                    if (exception.getHttpStatusCode() == 409) 
                    {
                        throw new ResourceNameConflictException(transaction.rollbackAndAbort(exception, maxRetriesForTransactionConflict));
                    }
                    
                    // The count is checked before it is incremented. With a limit of 2, the fourth
                    // commit failure throws.
                    if (numberOfCommitAttempts > maxRetriesForTransactionConflict) {
                        throw transaction.rollbackAndAbort(exception, maxRetriesForTransactionConflict);
                    }

                    transaction.rollback();
                    numberOfCommitAttempts++;
                    
                    // The in-memory ucr already holds the added statement and a possibly stale
                    // etag, so it is reloaded before the next attempt.
                    if (ucr != null)
                    {
                        // The UCR might have been changed by another thread. We must get the new instance to continue and re-execute 
                        // the missing UCR update or we might get etag mismatch
                        ucr = ResourceUtils.getResource(ucr.getFrontsideUri(), UserContextResource.class);
                    }
                }
                
            }
		} finally {
		    // Runs on return and on every exception, so the transaction is always closed.
		    transaction.close();
		}
    }
    
    /**
     * Updates the resource.
     *
     * @param resource the resource
     * @param kind type
     * @param prefix resource name prefix
     * 
     * @throws ProductDefinitionException
     * @throws ResourceNameConflictException in case of a name conflict
     */
    static void updateResource(AbstractPdRdfResource resource, String kind, String prefix) 
           throws ProductDefinitionException, ResourceNameConflictException
    {       
        ResourceTransaction transaction = new ResourceTransaction("Update " + resource.getFrontsideUri());
        
        int maxRetriesForTransactionConflict = ProductDefinitionProperties.getMaxRetriesForTransactionConflict();
        int count = 0;

        try {

            while (true)
            {
                try
                {    
                    updateResourceInTransaction(resource, kind, prefix, transaction);
                    return;
                }
                catch (ResourceNameConflictException e)
                { 
                    // A name conflict only rolls back, without aborting, and passes the same
                    // exception on to the caller.
                    transaction.rollback();
                    throw e;
                }
                catch (ProductDefinitionException e)
                {
                    // Any other request error aborts the transaction with no retry.
                    throw transaction.rollbackAndAbort(e);
                }
                catch (ResourceTransaction.CommitFailedException e)
                {
                    // With a limit of 2, the third commit failure throws, after two retries.
                    if (count >= maxRetriesForTransactionConflict)
                    {
                        throw transaction.rollbackAndAbort(e, count);
                    }
                    
                    count++;
                    // retry 
                    transaction.rollback();
                }
            }
        }
        finally
        {
            transaction.close();
        }
    }    
    
    /**
     * Updates or renames the resource, within the context of a transaction.
     * 
     * @param resource the resource
     * @param kind type
     * @param prefix resource name prefix
     * @param transaction the transaction
     * 
     * @throws ProductDefinitionException
     * @throws ResourceNameConflictException if the name conflicts with an existing resource.
     */
    private static void updateResourceInTransaction(AbstractPdRdfResource resource, String kind, String prefix, ResourceTransaction transaction)
            throws ProductDefinitionException, ResourceNameConflictException, ResourceTransaction.CommitFailedException
    {
        // The comparison model holds the state as loaded. Without a comparison model, the update
        // is never treated as a rename.
        Model comparisonModel = resource.getComparisonModel();
        String comparisonTitle = null;
        
        try
        {
            if (comparisonModel != null)
            {
                Literal literal = ModelUtils.getLiteralForPredicate(comparisonModel, RdfConstants.DCTERMS_TITLE.asProperty(), true);
                comparisonTitle = XmlLiteral.getUnescapedString(literal);
            }
        }
        catch (ModelUtils.BadStatementException e)
        {
            throw new ProductDefinitionInternalException
            	(Arrays.asList(new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID), e.getError(resource.getFrontsideUri().asUriString())));
        }
        
        String title = resource.getTitleString();
        
        List<AbstractResourceRequest> requests = new ArrayList<>();
        AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
        // A title change is a rename because the resource name is a hash of the title. The
        // resource has to move to a new name.
        boolean isNameChanging = comparisonTitle != null && !title.equals(comparisonTitle);
        
        AbstractPdRdfResource updatedResource = null;
        
        if (isNameChanging)
        {
            // A rename is done as a create of a copy under the new name plus a delete of the old
            // resource. Both happen in the same transaction, so the commit applies them together.
            updatedResource = resource.copyResource(resource.getClass());
            // Keep the hash that create used for the current name; SHA-512 unless the name matches SHA-256.
            boolean use512 = !getResourceNameForNamedResource(prefix, resource.getCreator(), resource.getSecurityContext(), comparisonTitle, false)
                    .equals(resource.getFrontsideUri().getResourceName());
            String resourceName = getResourceNameForNamedResource(prefix, resource.getCreator(), resource.getSecurityContext(), title, use512);
            updatedResource.setResourceNameForCreate(resourceName);
            requests.add(new CreateResourceRequest(updatedResource, transaction, auditListener));
            requests.add(new DeleteResourceRequest(resource, transaction, auditListener, false));
        }
        else 
        {
            requests.add(new UpdateResourceRequest(resource, transaction, auditListener));
        }
        
        try
        {
            ProductDefinitionUtils.executeResourceRequests(requests);
            auditListener.writeAuditResources(transaction);
            transaction.commit();
        }
        catch (ProductDefinitionException e)
        {            
            // A 409 here means the new name is already used by another resource.
            if (e.getStatusLineForFirstInternalError().getStatusCode() == 409)
            {
                throw new ResourceNameConflictException(e);
            }
            
            throw e;
        }
        
        
        // This runs only after a successful commit. It repoints the caller's object at the copy,
        // so later calls address the renamed resource.
        if (isNameChanging)
        {
            // Point the resource at the renamed copy
            resource.setFrontsideUri(updatedResource.getFrontsideUri());
            resource.setServersideUri(updatedResource.getServersideUri());
            resource.setEtag(updatedResource.getEtag());
            resource.setResourceExists(true);
        }
    }
    
    /**
     * Deletes the resource within a transaction.
     * 
     * @param resource the resource to delete
     * @param ucr the user context resource
     * 
     * @throws ProductDefinitionException
     */
    static void deleteResource(AbstractPdRdfResource resource, UserContextResource ucr) throws ProductDefinitionException
    {
        ResourceTransaction transaction = new ResourceTransaction("Delete " + resource.getFrontsideUri());
        
        int maxRetriesForTransactionConflict = ProductDefinitionProperties.getMaxRetriesForTransactionConflict();
        int count = 0;

        try {
            
            while (true)
            {
                try
                {            
                    // The security context is read from the resource before it is deleted, because
                    // removeMember needs it afterwards.
                    Uri projectArea = resource.getSecurityContext();
                    AuditStorageRequestListener auditListener = new AuditStorageRequestListener();
                    
                    DeleteResourceRequest request = new DeleteResourceRequest(resource, transaction, auditListener, false);
                    ProductDefinitionUtils.executeResourceRequest(request);
                    
                    // remove the membership from the user context RDF
                    if (ucr != null)
                    {
                        // Removal is idempotent, so a retry on the same ucr leaves the same model
                        // state.
                        ucr.removeMember(resource, projectArea);
                        ProductDefinitionUtils.executeResourceRequest(new UpdateResourceRequest(ucr, transaction, auditListener));
                    }
                    
                    auditListener.writeAuditResources(transaction);
                    transaction.commit();
                    return;
                }
                catch (ProductDefinitionException e)
                {
                    // Any request error aborts without retry. Only commit failures are retried.
                    throw transaction.rollbackAndAbort(e);
                }
                catch (ResourceTransaction.CommitFailedException e)
                {            
                    if (count >= maxRetriesForTransactionConflict)
                    {
                        throw transaction.rollbackAndAbort(e, count);
                    }
                    
                    count++;
                    // retry
                    transaction.rollback();
                }
            }
        }
        finally
         {
            transaction.close();
         }
    }
    
    /**
     * Checks the resource name -- throws an exception if it is null or empty
     * @param name
     */
    static void validateName(String name)
    {
        // Whitespace-only names such as "  " are rejected as empty.
        if (name == null)
        {
            throw new NullPointerException("null name.");
        }
        else if (name.trim().isEmpty())
        {
            throw new IllegalArgumentException("empty name");
        }
    }
    
    /**
     * Exception for handling resource name conflicts when creating resources. The exception is thrown when the name is not unique for the user.
     */
    static class ResourceNameConflictException extends Exception
    {
        private static final long serialVersionUID = 1L;        
        
        /**
         * The wrapped exception is available only through getProductDefinitionException. It is not
         * set as the cause.
         */
        private final ProductDefinitionException productDefinitionException;
        
        ResourceNameConflictException(ProductDefinitionException exception)
        {
            productDefinitionException = exception;
        }
        
        ProductDefinitionException getProductDefinitionException()
        {
            return productDefinitionException;
        }
    }
}
