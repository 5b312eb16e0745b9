package com.ibm.relm.ple.service.helper;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.productdefapi.ArtifactLink;
import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.ResourcePath;
import com.ibm.relm.productdefapi.ResourceScope;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.relm.util.New;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.HttpClient;

/**
 * Helper for Find Uses functions, including Find Use of
 * Products, Finduse Dimensions, and Find Use of Hyperlinks.
 */
public class FindUseHelper {

    private final ProductDefinitionApi productApi;

    public FindUseHelper(final ProductDefinitionApi productApi) {
        this.productApi = productApi;
    }

    /**
     * Find immediate artifact parents (item versions and configuration versions) that have the given link.
     * @param httpClient
     * @param linkUri the link URI of interest
     * @return URIs of the versioned resources containing the link
     * @throws ProductDefinitionException
     */
    public Set<Uri> findImmediateArtifactParents(final HttpClient httpClient, final Uri linkUri) throws ProductDefinitionException {
        // Matches resources whose artifact-link predicate has linkUri as its object, so only the
        // resources that directly hold the link are returned.
        Map<Uri, Uri> predicateObjectMatches = New.hashMap(new Uri[]{ArtifactLink.PREDICATE, linkUri});
        return productApi.queryVersionedResources(httpClient, predicateObjectMatches, ResourceScope.ITEM_VERSIONS_AND_CONFIGURATION_VERSIONS);
    }

    /**
     * Finds all the paths that connect the targetItemVersionUri to the root product.
     * @param httpClient
     * @param targetItemVersionUri
     * @param cache
     * @return
     * @throws ProductDefinitionException
     * @see ProductDefinitionApi#finduseForVersionedResource(HttpClient, Uri, ResourceCache)
     */
    public List<ResourcePath> findProductPathsToAllRoots(final HttpClient httpClient,
                                                         final Uri targetItemVersionUri,
                                                         final ResourceCache cache) throws ProductDefinitionException {
        // Paths come grouped by the configuration version they reach. The keys are dropped below,
        // so callers cannot tell which root a path leads to.
        Map<ConfigurationVersionResource, List<ResourcePath>> pathsLeadingTo = productApi.finduseForVersionedResource(httpClient, targetItemVersionUri, cache);
        // The capacity is the number of roots, not of paths; the list grows when one root has
        // several paths.
        List<ResourcePath> paths = New.arrayList(pathsLeadingTo.size());
        for (List<ResourcePath> pathsForConfigVersion : pathsLeadingTo.values())
            for (ResourcePath path : pathsForConfigVersion)
                paths.add(path);
        return paths;
    }

    /**
     * Finds the item versions that directly use the given item version: on each path to a root,
     * the item version just above it. A parent reached by several paths is listed once.
     * @param httpClient
     * @param itemVersionUri
     * @param cache resource cache the paths are loaded into
     * @return the parent item versions, in the order their paths were found
     * @throws ProductDefinitionException
     */
    public List<ItemVersionResource> findImmediateProductParents(final HttpClient httpClient,
                                                                 final Uri itemVersionUri,
                                                                 final ResourceCache cache) throws ProductDefinitionException {
        final List<ItemVersionResource> parents = New.arrayList();
        for (final ResourcePath path : findProductPathsToAllRoots(httpClient, itemVersionUri, cache)) {
            // A path runs upwards from the item version itself, so its parent is the next entry.
            final List<AbstractVersionedResource> upwards = path.getUpwardsVersionedResources();
            final int parentIndex = path.getUpwardsVersionedResourceUris().indexOf(itemVersionUri) + 1;
            if (parentIndex < upwards.size() && upwards.get(parentIndex) instanceof ItemVersionResource
                    && !parents.contains(upwards.get(parentIndex))) {
                parents.add((ItemVersionResource) upwards.get(parentIndex));
            }
        }
        return parents;
    }

    /**
     * Finds all item versions and configuration versions that use the given dimensions.
     * <p>
     * There are two finduse(dimension) methods; one that finds uses that are Item Versions and the other
     * that finds uses that are Configuration Versions.
     * In this method, we want to be able to treat them as one and find all the uses so we will call both.
     * @param dimensionUris one or more URIs of dimensions
     * @param cache resource cache used to load the found versions
     * @return the set of item versions and configuration versions using any of the given dimensions
     * @throws ProductDefinitionException
     */
    public Set<AbstractVersionedResource> findUseOfDimensionByItemVersionsAndConfigVersions(final List<String> dimensionUris,
                                                                                            final ResourceCache cache) throws ProductDefinitionException {
        // A set, so a version that several dimensions reach, or that both queries return, is added
        // once if the cache returns equal resources. An empty list gives an empty set.
        final Set<AbstractVersionedResource> resourceVersions = New.hashSet();
        //If there are more than one then we have to add up the finduses returned by each of them separately.
        for (final String dimensionUriString : dimensionUris) {
            final Uri dimensionUri = new Uri(dimensionUriString);
            //dimensionUri is the dimension we are checking; the returned map is from item to set of item-versions using that dimension
            final Map<Uri,Set<Uri>> itemVersions = productApi
                    .findUseOfDimensionByItemVersions(RELMConfig.sharedHttpClient(), dimensionUri, cache);
            // The item keys are not needed; only the item versions under them are collected.
            for(final Set<Uri> itemVersionUris : itemVersions.values()){
                for(final Uri itemVersionUri : itemVersionUris){
                    resourceVersions.add(cache.getItemVersionResource(itemVersionUri));
                }
            }
            // Configuration versions need their own query because the item-version query does not
            // return them.
            final List<Uri> configVersions = productApi.findUseOfDimensionByConfigurationVersions(RELMConfig.sharedHttpClient(), dimensionUri, cache);
            for(final Uri configVersionUri : configVersions){
                resourceVersions.add(cache.getConfigurationVersionResource(configVersionUri));
            }
        }
        return resourceVersions;
    }
}
