package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.AuditEntry;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ItemResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.ResourceSummary;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.XmlLiteral;
import com.ibm.team.jfs.app.query.results.QueryResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class containing some static utility methods related to auditing.
 */
final class AuditUtils {

    /**
     * Throwing here blocks instantiation even through reflection.
     */
    private AuditUtils() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Do not instantiate"); //$NON-NLS-1$
    }

    /**
     * Fill in the cached audit information for the
     * {@link InternalItemVersionResource} objects of a resource.
     * 
     * @param uri
     *            The URI of the resource. Must not be {@code null}.
     * @param resource
     *            The {@link ItemResource}, {@link Branch} or
     *            {@link ItemVersionResource}. Must not be {@code null}.
     * @param resources
     *            The {@link ResourceCache}.
     * @throws ProductDefinitionException
     *             if there is an error.
     * @throws NullPointerException
     *             if the uri or the resource is {@code null}.
     */
    static void fillAuditInformation(Uri uri, Object resource, ResourceCache resources)
            throws ProductDefinitionException {
        // Only uri and resource are checked. The cache is used only when at least one item version
        // has audit entries.
        if (uri == null)
            throw new NullPointerException("null uri"); //$NON-NLS-1$
        if (resource == null)
            throw new NullPointerException("null resource"); //$NON-NLS-1$

        // get the TRS change resources for all the item versions
        Map<Uri, List<TrsChangeResource>> changeResourcesForItemVersions = getChangeResources(uri, resource);

        // get the audit entries for ItemVersionResources
        Map<Uri, List<AuditEntry>> auditEntriesForItemVersion = getAuditEntries(changeResourcesForItemVersions);

        // cache the audit entries for the ItemVersionResources
        for (Map.Entry<Uri, List<AuditEntry>> entry : auditEntriesForItemVersion.entrySet()) {
            Uri associatedVersion = entry.getKey();
            // Entries for item versions not in the cache are discarded. Versions with no change
            // resources are not visited, so their cached entries are left untouched.
            InternalItemVersionResource ivr = resources.getItemVersionResource(associatedVersion);
            if (ivr != null)
                ivr.setCachedAuditEntries(entry.getValue());
        }
    }

    /**
     * Get the TRS change resources for the {@link InternalItemVersionResource}
     * objects being examined.
     * 
     * @param uri
     *            The URI of the resource being examined. Must not be
     *            {@code null}.
     * @param resource
     *            The {@link Branch} or {@link ItemResource} or
     *            {@link ItemVersionResource} being examined. Must not be
     *            {@code null}.
     * @return The {@link Map} to be created. The keys in the {@link Map} are the
     *         {@link InternalItemVersionResource} URIs. The values are {@link List}
     *         objects whose elements are {@link TrsChangeResource} objects.
     * @throws ProductDefinitionException
     *             if there is an error.
     */
    private static Map<Uri, List<TrsChangeResource>> getChangeResources(Uri uri, Object resource)
            throws ProductDefinitionException {
        // The return map
        Map<Uri, List<TrsChangeResource>> changesForItemVersion = new HashMap<Uri, List<TrsChangeResource>>();

        // Load the TRS change resources for each mapped ItemVersionResource.
        List<Uri> changeUris = new ArrayList<Uri>();

        // Run the audit query to get the list of TrsChangeResource URIs.
        Map<String, Object> arguments = new HashMap<String, Object>();
        // The argument name must match the parameter of the chosen query. Any other resource type
        // is rejected before a query runs.
        SparqlQuery sparqlQuery = null;
        if (resource instanceof ItemResource) {
            arguments.put("item", uri); //$NON-NLS-1$
            sparqlQuery = SparqlQuery.TRS_CHANGE_RESOURCES_FOR_ITEM;
        } else if (resource instanceof Branch) {
            arguments.put("branch", uri); //$NON-NLS-1$
            sparqlQuery = SparqlQuery.TRS_CHANGE_RESOURCES_FOR_BRANCH;
        } else if (!(resource instanceof ItemVersionResource)) {
            throw new IllegalArgumentException(
                    "resource is not an ItemResource, Branch, or ItemVersionResource"); //$NON-NLS-1$
        } else {
            arguments.put("itemVersion", uri); //$NON-NLS-1$
            sparqlQuery = SparqlQuery.TRS_CHANGE_RESOURCES_FOR_ITEM_VERSION;
        }
        // Both result variables are bound, but only trsChange is read back. Rows without a
        // trsChange binding are skipped.
        arguments.put("trsChange", new SparqlVariable("trsChange")); //$NON-NLS-1$ //$NON-NLS-2$
        arguments.put("order", new SparqlVariable("order")); //$NON-NLS-1$ //$NON-NLS-2$

        List<QueryResult> queryResultsList = ProductDefinitionUtils.executeSparqlSelectQuery(sparqlQuery, arguments);
        for (QueryResult queryResult : queryResultsList) {
            QueryResult.Binding trsChangeBinding = queryResult.getBindings().get("trsChange"); //$NON-NLS-1$
            if (trsChangeBinding != null)
                changeUris.add(new Uri(trsChangeBinding.getValue()));
        }

        // load the TrsChangeResources
        List<GetResourceRequest> requests = GetResourceRequest.getGetResourceRequests(changeUris,
                TrsChangeResource.class);
        // Every change URI found by the query is loaded in one batch rather than one request at a
        // time.
        ProductDefinitionUtils.executeResourceRequests(requests);

        // Go through the GetResourceRequest objects and map the TrsChangeResource
        // objects to ItemVersionResource URIs.
        for (GetResourceRequest request : requests) {
            TrsChangeResource changeResource = (TrsChangeResource) request.getResource();
            // Change resources with no associated owner are dropped. The rest are grouped by owner
            // URI in the order the requests are listed.
            Uri itemVersionUri = changeResource.getAssociatedOwnerUri();
            if (itemVersionUri != null) {
                // get the list of changes for the item version resource
                List<TrsChangeResource> changeList = changesForItemVersion.get(itemVersionUri);
                if (changeList == null) {
                    changeList = new ArrayList<TrsChangeResource>();
                    changesForItemVersion.put(itemVersionUri, changeList);
                }
                changeList.add(changeResource);
            }
        }

        return changesForItemVersion;
    }

    /**
     * Get the audit entries for the {@link InternalItemVersionResource} objects being examined.
     * 
     * @param trsChangeResourcesForItemVersionResource
     *            The {@link Map} of change resources for each
     *            {@link InternalItemVersionResource}. The keys in the {@link Map}
     *            are the {@link InternalItemVersionResource} URIs. The values are {@link List}
     *            objects whose elements are {@link TrsChangeResource} objects.
     *            Must not be {@code null}.
     * @return The {@link Map} to be created. The keys in the {@link Map} are the
     *         {@link InternalItemVersionResource} URIs. The values are {@link List}
     *         objects whose elements are {@link AuditEntry} objects.
     * @throws ProductDefinitionException
     *             if there is an error.
     */
    private static Map<Uri, List<AuditEntry>> getAuditEntries(
            Map<Uri, List<TrsChangeResource>> trsChangeResourcesForItemVersionResource)
            throws ProductDefinitionException {
        // The return map
        Map<Uri, List<AuditEntry>> auditEntriesForItemVersion = new HashMap<Uri, List<AuditEntry>>();

        // create all the AuditEntry objects using the TrsChangeResource objects
        List<AuditEntry> allAuditEntries = new ArrayList<AuditEntry>();
        // Entries are kept per version and in one flat list. The flat list lets the summaries for
        // all versions be fetched in one lookup instead of one per version.
        for (Map.Entry<Uri, List<TrsChangeResource>> entry : trsChangeResourcesForItemVersionResource.entrySet()) {
            Uri versionUri = entry.getKey();
            List<AuditEntry> auditEntries = new ArrayList<AuditEntry>();
            for (TrsChangeResource trsChangeResource : entry.getValue()) {
                auditEntries.addAll(trsChangeResource.getAuditEntries(versionUri));
            }
            auditEntriesForItemVersion.put(versionUri, auditEntries);

            // Add the audit entries for the current ItemVersionResource to the
            // list of all audit entries across all ItemVersionResource objects.
            allAuditEntries.addAll(auditEntries);
        }

        // Get and fill in the resource summaries being referenced in the audit entries.
        Set<Uri> otherResourceUris = new HashSet<Uri>();
        for (AuditEntry entry : allAuditEntries)
            otherResourceUris.addAll(((AuditEntryImpl) entry).getOtherResourceSummaryUris());
        // When no entry references another resource, the lookup is skipped entirely.
        if (!otherResourceUris.isEmpty()) {
            Map<Uri, ResourceSummary> resourceSummaries = getResourceSummaries(otherResourceUris);
            for (AuditEntry entry : allAuditEntries)
                ((AuditEntryImpl) entry).processOtherResourceSummaries(resourceSummaries);
        }

        return auditEntriesForItemVersion;
    }

    /**
     * Get the {@link ResourceSummary} objects for resource URIs, first from the
     * existing resources and then, for the rest, from the audit. Resource
     * summaries for some of the resource URIs may not be included in the
     * returned {@link Map} instance.
     * 
     * @param resources
     *            The collection of resource URIs whose summaries are being
     *            requested. Must not be {@code null}.
     * @return The returned {@link Map} instance. The keys in the {@link Map} are
     *         the resource URIs. The values are {@link ResourceSummary} objects.
     * @throws ProductDefinitionException
     *             if there is an error.
     */
    private static Map<Uri, ResourceSummary> getResourceSummaries(Collection<Uri> resources)
            throws ProductDefinitionException {
        // Existing resources are tried first, and only URIs still missing go to the audit query.
        // For example, with 5 URIs of which 3 load, 2 are queried from the audit. URIs found in
        // neither place are absent from the result.
        Map<Uri, ResourceSummary> summaries = getResourceSummariesFromExistingResources(resources);

        // Find which resource summaries need to be reconstructed from the audit.
        Set<Uri> resourcesFromAudit = new HashSet<Uri>(resources);
        // The existing summaries are keyed by frontside URI. If that differs from the requested
        // URI, the requested URI stays here and is also looked up in the audit.
        resourcesFromAudit.removeAll(summaries.keySet());

        if (!resourcesFromAudit.isEmpty()) {
            Map<Uri, ResourceSummary> summariesFromAudit = getResourceSummariesFromAudit(resourcesFromAudit);
            summaries.putAll(summariesFromAudit);
        }

        return summaries;
    }

    /**
     * Get the {@link ResourceSummary} objects for resource URIs from the
     * existing resources. Resource summaries for resources that cannot be
     * loaded are not included in the returned {@link Map} instance.
     * 
     * @param resources
     *            The collection of resource URIs whose summaries are being
     *            requested. Must not be {@code null}.
     * @return The returned {@link Map} instance. The keys in the {@link Map} are
     *         the resource URIs. The values are {@link ResourceSummary} objects.
     * @throws ProductDefinitionException
     *             if there is an error.
     */
    private static Map<Uri, ResourceSummary> getResourceSummariesFromExistingResources(Collection<Uri> resources)
            throws ProductDefinitionException {
        List<GetResourceRequest> requests = GetResourceRequest.getGetResourceRequests(resources,
                AbstractPdRdfResource.class);
        // A load failure is ignored, so deleted or unreadable resources do not block summaries for
        // the rest. Requests left without a resource are skipped below.
        try {
            ProductDefinitionUtils.executeResourceRequests(requests);
        } catch (ProductDefinitionException exception) {
            // ignore
        }

        Map<Uri, ResourceSummary> summaries = new HashMap<Uri, ResourceSummary>();
        for (GetResourceRequest request : requests) {
            // create a resource summary for the resource
            AbstractPdRdfResource resource = (AbstractPdRdfResource) request.getResource();
            if (resource != null)
                summaries.put(resource.getFrontsideUri(), resource.getResourceSummary());
        }

        return summaries;
    }

    /**
     * Get the {@link ResourceSummary} objects for resource URIs from the
     * change resources. Resource summaries for some of the resource URIs may
     * not be included in the returned {@link Map} instance.
     * 
     * @param resources
     *            The collection of resource URIs whose summaries are being
     *            requested. Must not be {@code null}.
     * @return The returned {@link Map} instance. The keys in the {@link Map} are
     *         the resource URIs. The values are {@link ResourceSummary} objects.
     * @throws ProductDefinitionException
     *             if there is an error.
     */
    private static Map<Uri, ResourceSummary> getResourceSummariesFromAudit(Collection<Uri> resources)
            throws ProductDefinitionException {
        Map<Uri, ResourceSummary> summaries = new HashMap<Uri, ResourceSummary>();

        Map<String, Object> arguments = new HashMap<String, Object>();
        // The whole URI collection is passed as one argument, so a single query covers all of
        // them.
        arguments.put("itemVersion", resources); //$NON-NLS-1$
        arguments.put("change", new SparqlVariable("change")); //$NON-NLS-1$ //$NON-NLS-2$
        arguments.put("uri", new SparqlVariable("uri")); //$NON-NLS-1$ //$NON-NLS-2$
        arguments.put("title", new SparqlVariable("title")); //$NON-NLS-1$ //$NON-NLS-2$
        arguments.put("change", new SparqlVariable("change")); //$NON-NLS-1$ //$NON-NLS-2$
        arguments.put("created", new SparqlVariable("created")); //$NON-NLS-1$ //$NON-NLS-2$
        arguments.put("creator", new SparqlVariable("creator")); //$NON-NLS-1$ //$NON-NLS-2$

        List<QueryResult> queryResultsList = ProductDefinitionUtils.executeSparqlSelectQuery(
                SparqlQuery.AUDIT_RESOURCE_SUMMARIES_FOR_ITEM_VERSIONS, arguments);
        for (QueryResult qr : queryResultsList) {
            Map<String, QueryResult.Binding> bindings = qr.getBindings();
            // change, uri and creator are read without null checks, so the query must bind them in
            // every row. title may be absent.
            Uri change = new Uri(bindings.get("change").getValue()); //$NON-NLS-1$

            // create the resource summary
            Uri other = new Uri(bindings.get("uri").getValue()); //$NON-NLS-1$
            ResourceSummaryImpl summary = new ResourceSummaryImpl(other);
            // These URIs could not be loaded as existing resources, so their summaries are marked
            // as not existing.
            summary.setExists(false); // assume the resource doesn't exist anymore
            try {
                QueryResult.Binding dateTimeBinding = bindings.get("created"); //$NON-NLS-1$
                summary.setCreationDate(ModelUtils.getDateFromBinding(dateTimeBinding));
            } catch (ModelUtils.IncorrectDataTypeException exception) {
                // A malformed creation date fails the whole lookup with an error naming the change
                // URI and dcterms:created.
                throw new ProductDefinitionInternalException(Arrays.asList(new PdError[] {
                        new PdError(ErrorDefinition.RESOURCE_RDF_CONTENT_IS_NOT_VALID),
                        exception.getError(change.asUriString(), Uri.EMPTY, RdfConstants.DCTERMS_CREATED) }));
            }
            summary.setCreatedBy(new Uri(bindings.get("creator").getValue())); //$NON-NLS-1$

            QueryResult.Binding titleBinding = bindings.get("title"); //$NON-NLS-1$
            if (titleBinding != null)
                summary.setTitle(XmlLiteral.getUnescapedStringForQueryBinding(titleBinding));

            // When several rows share a uri, the summary from the last row replaces the earlier
            // ones.
            summaries.put(other, summary);
        }
        return summaries;
    }
}
