package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.SavedQueryResource;
import com.ibm.relm.productdefapi.Uri;

import java.util.Set;

/**
 * Utility methods for information related to SavedQueryResource components such
 * as reports.
 */
final class SavedQueryUtils {

    /**
     * Private constructor.
     * 
     * @throws UnsupportedOperationException
     *             Always; this class must not be instantiated.
     */
    private SavedQueryUtils() throws UnsupportedOperationException {

        throw new UnsupportedOperationException();

    }

    /**
     * Update the saved query if it exists in storage, otherwise create it.
     */
    static void updateCreateSavedQuery(final SavedQueryResource savedQuery, final Uri projectArea)
            throws ProductDefinitionException {

        // Both checks run before any storage call, so a query without a title or query string is
        // never created or updated.
        if (savedQuery.getObjectLiteral(RdfConstants.DCTERMS_TITLE, false) == null) {

            throw new IllegalArgumentException("savedQuery does not have a title");

        }

        if (savedQuery.getQueryString() == null) {

            throw new IllegalArgumentException("savedQuery does not have a query string");

        }

        // The existing-resource path records a contributor and a modification time. The create
        // path instead sets the creator, the creation time and the security context.
        if (savedQuery.resourceExists()) {

            savedQuery.addContributor();
            savedQuery.setModified();

            final UpdateResourceRequest updateRequest = new UpdateResourceRequest(savedQuery);
            ProductDefinitionUtils.executeResourceRequest(updateRequest);

        } else {

            // The creator is kept if already set. A null projectArea falls back to the API context
            // project area.
            savedQuery.setCreatorIfNotAlreadySet();
            savedQuery.setCreated();
            ((AbstractRdfResource) savedQuery).setSecurityContext(projectArea == null ? ProductDefinitionUtils
                    .getApiContextProjectArea(true) : projectArea);

            // The id is allocated before the create request, so the stored resource carries it
            // from the start.
            CounterResource.allocateIdForResource(savedQuery);

            final CreateResourceRequest createRequest = new CreateResourceRequest(savedQuery);
            ProductDefinitionUtils.executeResourceRequest(createRequest);

        }

    }

    /**
     * Get all the saved queries.
     * 
     * @return set of saved queries
     * 
     * @throws ProductDefinitionException
     *             unable to get saved queries
     */
    static Set<SavedQueryResource> getSavedQueries(final Uri projectArea)
            throws ProductDefinitionException {

        // A null projectArea falls back to the API context project area, as in
        // updateCreateSavedQuery.
        final Set<Uri> savedQueryUris =
                QueryUtils.queryResourcesOfSpecifiedType(
                        RdfConstants.PD_EXT_RDF_TYPE_SAVED_QUERY,
                        projectArea == null ? ProductDefinitionUtils
                                .getApiContextProjectArea(true) : projectArea);

        // This cache is local, so only the saved queries fetched here are returned. If
        // getResources throws, the partial results are discarded with it.
        final ResourceCache resourceCache = new ResourceCache();
        ResourceUtils.getResources(savedQueryUris, SavedQueryResource.class, resourceCache);

        return resourceCache.getResources(SavedQueryResource.class);

    }

    /**
     * Delete the saved query from storage.
     * 
     * @param savedQuery
     *            the saved query to delete
     * @throws ProductDefinitionException
     *             unable to delete the saved query
     */
    static void deleteSavedQuery(final SavedQueryResource savedQuery)
            throws ProductDefinitionException {

        // A query that is not in storage is rejected with IllegalArgumentException rather than
        // ignored.
        if (savedQuery.resourceExists()) {

            final DeleteResourceRequest deleteRequest = new DeleteResourceRequest(savedQuery);
            ProductDefinitionUtils.executeResourceRequest(deleteRequest);

        } else {

            throw new IllegalArgumentException("The saved query does not exist in storage");

        }

    }

}
