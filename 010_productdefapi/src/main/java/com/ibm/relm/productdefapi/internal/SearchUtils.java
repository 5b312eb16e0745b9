package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.ResourceScope;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.query.results.QueryResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility methods for information related to searching.
 * 
 */
public class SearchUtils {

    /**
     * Search for text in the specified classes and return the results.
     * 
     * @param queryScope
     *            What type of resources to query.
     * @param query
     *            The search query. Both the target text and the search query
     *            must respect the Lucene Query Parser Syntax that determines
     *            how text is decomposed into words and how spaces,
     *            punctuations, underscore, tilda, ...., and special characters
     *            (for example ()~[]{}° - + &!|:"*? \^/`´¨ <>) are treated. For
     *            example, the value 'abc-def' is decomposed as 'abc' and 'def'
     *            when producing the target text. If queried with that
     *            expression, the query decomposition is again 'abc' and 'def'.
     *            However, if queried with 'abc def', the decomposition is
     *            equivalent to 'abc AND def' which is different from 'abc-def'.
     * @param onlyLatestItemVersionsPerBranch
     *            If true, return item versions that are the latest version for
     *            their branch. This does not apply to configuration versions.
     * @param resourceCache
     *            The resource cache to return the resources.
     * @return The map of URIs for matching resources and the scores for those
     *         resources. All the resources are loaded into the resourceCache.
     * @throws ProductDefinitionException
     *             An error occurred and more information is available from the
     *             exception.
     */
    static Map<Uri, Float> search(final ResourceScope queryScope, final String query,
            final boolean onlyLatestItemVersionsPerBranch, final ResourceCache resourceCache)
            throws ProductDefinitionException {

        if (query == null) {
            throw new NullPointerException("null query");
        }
        if (resourceCache == null) {
            throw new NullPointerException("null resourceCache");
        }

        // Ontology properties whose hits are treated as property predicate hits.
        Set<Uri> ontologyProperties;
        try {
            ontologyProperties = PropertyUtils.getCachedOntologyProperties().keySet();
        } catch (ProductDefinitionException e) {
            // If can't retrieve the properties ignore; search results will just not be as good.
            ontologyProperties = Collections.emptySet();
        }

        final Map<Uri, Float> rawSearchHits = ProductDefinitionUtils.executeFullTextSearch(query);

        final Set<Uri> itemVersionHits = new HashSet<>();
        final Set<Uri> configVersionHits = new HashSet<>();
        final Map<Uri, List<Uri>> branchHitsToItemVersionUris = new HashMap<>();
        final Set<Uri> propertyPredicateHits = new HashSet<>();

        // The combined scope sets both flags. Any scope outside these sets, including null, leaves
        // a flag false. With both false, no result is returned, though predicate hits are still
        // queried below.
        final boolean searchItemVersions =
                EnumSet.of(ResourceScope.ITEM_VERSIONS,
                        ResourceScope.ITEM_VERSIONS_AND_CONFIGURATION_VERSIONS).contains(queryScope);
        final boolean searchConfigVersions =
                EnumSet.of(ResourceScope.CONFIGURATION_VERSIONS,
                        ResourceScope.ITEM_VERSIONS_AND_CONFIGURATION_VERSIONS).contains(queryScope);

        // Any other hits are ignored.
        for (final Uri uri : rawSearchHits.keySet()) {
            // The tests run in order, and a URI is classified by the first that matches. A URI
            // matching none, or matching a type whose scope is off, is dropped.
            if (InternalItemVersionResource.matchesUri(uri) && searchItemVersions) {
                itemVersionHits.add(uri);
            } else if (InternalConfigurationVersionResource.matchesUri(uri) && searchConfigVersions) {
                configVersionHits.add(uri);
            } else if (InternalItemResource.matchesBranchUri(uri) && searchItemVersions) {
                // Create empty list whose contents will be populated later.
                branchHitsToItemVersionUris.put(uri, new ArrayList<Uri>());
            } else if (PropertyUtils.isAutoGeneratedPredicate(uri)) {
                // Always keep property predicates as we can't tell if the property is
                // for an item or configuration version without querying,
                // which we'll do later.
                propertyPredicateHits.add(uri);
            } else if (ontologyProperties.contains(uri)) {
                propertyPredicateHits.add(uri);
            }
        }

        // Fill in the item versions of the branch hits. If onlyLatestItemVersionsPerBranch,
        // branchHitsToTipItemVersionUris receives the tip version of each branch.
        final Map<Uri, Uri> branchHitsToTipItemVersionUris = new HashMap<>();
        if (!branchHitsToItemVersionUris.isEmpty()) {

            if (onlyLatestItemVersionsPerBranch) {
                // When only the latest are wanted, the tip of each branch goes into the second
                // map. Otherwise each branch's list is filled in place.
                ItemVersionUtils.determineLatestItemVersionsForBranches(branchHitsToItemVersionUris, branchHitsToTipItemVersionUris);
            } else {
                ItemVersionUtils.determineAllVersionsForBranches(branchHitsToItemVersionUris);
            }
        }

        // Add the item and configuration versions that use a matching property predicate,
        // scored with the score of that predicate.
        for (final Uri propertyId : propertyPredicateHits) {
            // A predicate only scores URIs that are not already hits, so direct hits keep their
            // own score. When several predicates reach one URI, the first iterated wins, and
            // HashSet order is unspecified.
            final Float propertyScore = rawSearchHits.get(propertyId);

            final Set<Uri> uris = queryItemVersionsAndConfigurationVersionsUsingPredicate(propertyId);

            for (final Uri uri : uris) {
                if (!rawSearchHits.containsKey(uri)) {

                    // This writes into the map from executeFullTextSearch, so that map must be
                    // modifiable.
                    rawSearchHits.put(uri, propertyScore);
                    // Add to one of the expected maps.
                    final boolean isConfigVersionUri = InternalConfigurationVersionResource.matchesUri(uri);
                    if (searchConfigVersions && isConfigVersionUri) {
                        configVersionHits.add(uri);
                    } else if (searchItemVersions && !isConfigVersionUri) {
                        itemVersionHits.add(uri);
                    }
                }
            }
        }

        // Set up for grabbing cache content. Don't need to fill with anything initially.
        final ResourceCache internalCache = new ResourceCache();
        internalCache.setAdditionalContent(resourceCache.getAdditionalContent());
        // The collector is built before the fetches below and filled only after them.
        final AdditionalCacheContentCollector collector = new AdditionalCacheContentCollector(internalCache);

        // Group the item version hits by branch.
        if (!itemVersionHits.isEmpty()) {
            // Get the version info for each item version which includes
            // branch GUID that identifies the branch.
            ResourceUtils.getResources(itemVersionHits, ItemVersionResource.class, internalCache);

            // Go through the matching versions and separate them into the
            // different branches.
            for (final Uri itemVersionUri : itemVersionHits) {

                final ItemVersionResource itemVersion = internalCache.getItemVersionResource(itemVersionUri);
                final Uri branchUri = itemVersion.getBranchUri();

                // An item version whose branch was also hit joins that branch's list. This avoids
                // listing the version twice, once under the branch and once on its own.
                List<Uri> itemVersionsForThisBranch = branchHitsToItemVersionUris.get(branchUri);
                if (itemVersionsForThisBranch == null) {
                    itemVersionsForThisBranch = new ArrayList<>();
                    branchHitsToItemVersionUris.put(branchUri, itemVersionsForThisBranch);
                }

                itemVersionsForThisBranch.add(itemVersionUri);

            }
        }

        // For the branch hits keep only the tip item version of the branch.
        if (!branchHitsToTipItemVersionUris.isEmpty()) {

            // The list is replaced with only the tip, so direct version hits grouped under a hit
            // branch are dropped.
            for (final Map.Entry<Uri, Uri> entry : branchHitsToTipItemVersionUris.entrySet()) {
                final Uri branchUri = entry.getKey();
                final Uri tipItemVersionUri = entry.getValue();

                final List<Uri> itemVersionUrisForThisBranch = branchHitsToItemVersionUris.get(branchUri);

                itemVersionUrisForThisBranch.clear();
                itemVersionUrisForThisBranch.add(tipItemVersionUri);
            }
        }

        // If only want the latest item versions & there were multiple per branch, compare branch versions.
        if (onlyLatestItemVersionsPerBranch) {

            // Lists with two or more entries are reduced in place by determineLatestVersion;
            // single entries are already final.
            for (final List<Uri> itemVersionsForBranch : branchHitsToItemVersionUris.values()) {

                // if there is more than one item version for this branch, need to determine and keep only the latest version.
                if (itemVersionsForBranch.size() > 1) {

                    ItemVersionUtils.determineLatestVersion(itemVersionsForBranch, internalCache);

                }
            }
        }

        // Collect all the wanted item versions and configuration versions.
        final Set<Uri> wantedItemVersions = new HashSet<>();
        for (final List<Uri> versions : branchHitsToItemVersionUris.values()) {
            wantedItemVersions.addAll(versions);
        }
        wantedItemVersions.addAll(configVersionHits);

        // Get rid of item versions that are no longer wanted to keep resource cache to minimum.
        for (Uri uri : itemVersionHits) {
            // Versions fetched earlier but no longer wanted are removed, so they are not copied
            // into the caller's cache at the end.
            if (!wantedItemVersions.contains(uri)) {
                internalCache.removeResourceForUri(uri);
            }
        }
        // Rebuilt from the branch lists below, so the results loop checks the retained versions,
        // including tips that were not direct hits.
        itemVersionHits.clear();

        for (final List<Uri> itemVersionsForBranch : branchHitsToItemVersionUris.values()) {

            for (final Uri itemVersionUri : itemVersionsForBranch) {

                // Fetch any item version that is not yet in the internal cache.
                if (!internalCache.containsResource(itemVersionUri)) {

                    final ItemVersionResource itemVersion =
                            ResourceUtils.getResource(itemVersionUri, ItemVersionResource.class);
                    internalCache.addResource(itemVersion);
                }
            }
            // Put back onto itemVersionHits now that correct versions are there for
            // creating the additional content.
            itemVersionHits.addAll(itemVersionsForBranch);
        }
        ItemVersionUtils.fillCachedDisplayOnlyProperties(internalCache.getUris(ItemVersionResource.class),
            ProductDefinitionUtils.getCurrentUser(), internalCache);

        if (!configVersionHits.isEmpty()) {
            // All of the resources and containers are of type
            // ConfigurationVersionResource.
            ResourceUtils.getResources(configVersionHits, ConfigurationVersionResource.class, internalCache);

            ConfigurationVersionUtils.fillCachedDisplayOnlyProperties(configVersionHits,
                ProductDefinitionUtils.getCurrentUser(), internalCache);
        }

        // Collect the additional cache content.
        collector.fillAdditionalContent();

        // Create the search results from the resources that were found.
        final Map<Uri, Float> searchResults = new LinkedHashMap<>();

        // Entries added from predicate hits are included. A branch's score goes to every version
        // in its list. If a version is reached twice, the later put overwrites the score but keeps
        // the first insertion position. For example, a direct hit at 0.9 followed by its branch at
        // 0.5 ends at 0.5.
        for (final Map.Entry<Uri, Float> entry : rawSearchHits.entrySet()) {

            final Uri rawHitUri = entry.getKey();
            final Float score = entry.getValue();

            if (branchHitsToItemVersionUris.containsKey(rawHitUri)) {

                // The original search found a branch; return the item versions for that branch.
                for (final Uri itemVersionUri : branchHitsToItemVersionUris.get(rawHitUri)) {
                    searchResults.put(itemVersionUri, score);
                }

            } else if (itemVersionHits.contains(rawHitUri) || configVersionHits.contains(rawHitUri)) {

                // Else if an item version or configuration version was hit on,
                // return the item version or configuration version.
                searchResults.put(rawHitUri, score);

            }

        }

        // Return the fetched resources in the passed in cache.
        resourceCache.addResources(internalCache);

        return searchResults;

    }

    /**
     * Queries for all item and configuration versions which have the specified predicate.
     * 
     * @param predicate to query with
     * @return item versions which match the specified predicate
     * 
     * @throws ProductDefinitionException when an error occurs executing SPARQL search.
     */
    private static Set<Uri> queryItemVersionsAndConfigurationVersionsUsingPredicate(final Uri predicate) throws ProductDefinitionException {

        final Set<Uri> itemVersionUris = new HashSet<>();

        final Map<String, Object> queryArguments = new HashMap<>();
        queryArguments.put("predicate", predicate);
        // Passed as a SparqlVariable so it is rendered as a query variable, not a literal value.
        queryArguments.put("resource", new SparqlVariable("resource"));

        final List<QueryResult> queryResults = ProductDefinitionUtils
                .executeSparqlSelectQuery(SparqlQuery.ITEM_VERSIONS_AND_CONFIGURATION_VERSIONS_USING_PREDICATE, queryArguments);

        for (final QueryResult queryResult : queryResults) {

            final Map<String, QueryResult.Binding> bindings = queryResult.getBindings();

            // "resource" is the variable named in the arguments. The set can include configuration
            // versions despite its name.
            final String itemVersionUri = bindings.get("resource").getValue();
            itemVersionUris.add(new Uri(itemVersionUri));

        }

        return itemVersionUris;

    }

}
