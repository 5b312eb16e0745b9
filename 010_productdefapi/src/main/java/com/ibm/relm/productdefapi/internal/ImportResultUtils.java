/*
 * Static helpers create, list and delete import result resources in the repository. Creation
 * checks the title, sets the creation, creator, contributor and modification metadata, gives the
 * resource a random name and passes it to ResourceUtils. Listing runs a SPARQL select query and
 * loads each URI it returns as a resource. Deletion sends one delete request per result. The class
 * keeps no mutable state, so its methods may be called in any order.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ImportResultResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.query.results.QueryResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Utilities for managing ImportResultResource(s).
 */
/* package */final class ImportResultUtils {
    /**
     * The same name is the query argument key and the binding key read from each result row, so
     * both uses change together.
     */
    private static final String RESOURCE_VARIABLE = "resource"; //$NON-NLS-1$

    /**
     * The throwing private constructor means the class can be used only through its static
     * methods, even when reached by reflection.
     */
    private ImportResultUtils() throws UnsupportedOperationException {
        throw new UnsupportedOperationException( "Do not instantiate" ); //$NON-NLS-1$
    }

    /**
     * Creates an ImportResultResource.
     * 
     * @param importResult
     *            the ImportResultResource to create.
     * @throws ProductDefinitionException
     */
    /* package */static void createImportResult( final ImportResultResource importResult )
            throws ProductDefinitionException {
        final String title = importResult.getTitleString();
        // An empty title is rejected before any metadata is set, so a failed call leaves the
        // resource untouched.
        if( title.isEmpty() ) {
            throw new IllegalArgumentException( "importResult has missing or empty title" );
        }
        importResult.setCreated();
        importResult.setCreatorIfNotAlreadySet();
        importResult.addContributor();
        importResult.setModified();
        // each import result gets a unique resource name
        importResult.setResourceNameForCreate( "importResult_" + UUID.randomUUID().toString() );
        ResourceUtils.createResource( importResult );
    }

    /**
     * Gets all the ImportResultResources in the repository.
     * 
     * @return the list of ImportResultResources in the repository.
     * @throws ProductDefinitionException
     */
    /* package */static List< ImportResultResource > getImportResults()
            throws ProductDefinitionException {

        final Map< String, Object > queryArguments = new HashMap<>();
        queryArguments.put( RESOURCE_VARIABLE, new SparqlVariable( RESOURCE_VARIABLE ) );

        final List< QueryResult > queryResults =
                ProductDefinitionUtils.executeSparqlSelectQuery(
                        SparqlQuery.IMPORT_RESULTS, queryArguments );

        final List< ImportResultResource > importResults = new ArrayList<>();
        for( final QueryResult queryResult : queryResults ) {
            // Each row's binding holds a resource URI, and each URI is fetched separately, so n
            // rows cost n further reads.
            final Uri uri = new Uri( ( (QueryResult.Binding) queryResult.getBindings().get( RESOURCE_VARIABLE ) ).getValue() );
            importResults.add( ResourceUtils.getResource( uri, ImportResultResource.class ) );
        }
        return importResults;
    }

    /**
     * Deletes one or more ImportResultResources.
     * 
     * @param importResults
     *            the collection of ImportResultResources to delete.
     * @throws ProductDefinitionException
     */
    /* package */static void deleteImportResults( final Collection< ImportResultResource > importResults )
            throws ProductDefinitionException {

        // An empty collection is an error, not a no-op.
        if( importResults.isEmpty() ) {
            throw new IllegalArgumentException( "empty importResults" );
        }

        // Requests go out one at a time, so an exception part way through leaves the earlier
        // deletions in place.
        for( final ImportResultResource importResult : importResults ) {
            ProductDefinitionUtils.executeResourceRequest( new DeleteResourceRequest( importResult ) );
        }
    }
}
