package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VersionedObjectWithParentAndBindingInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link VersionedObjectWithParentAndBindingInfo}.
  */
class VersionedObjectWithParentAndBindingInfoImpl<T extends AbstractVersionedResource> 
          extends VersionedObjectWithParentInfoImpl<T> implements VersionedObjectWithParentAndBindingInfo<T>
{
    /**
     * These four sets are filled only by compareBindingNodes and are never cleared, so repeated
     * calls accumulate results.
     */
    private final Set<AbstractVersionedResource> removedVersions = new HashSet<AbstractVersionedResource>();
    private final Set<AbstractVersionedResource> addedVersions = new HashSet<AbstractVersionedResource>();
    private final Set<AbstractVersionedResource> changedVersions = new HashSet<AbstractVersionedResource>();
    private final Set<AbstractVersionedResource> sourceVersionsThatAreEmptyInDestination = new HashSet<AbstractVersionedResource>();
    
    /**
     * Constructor.
     * 
     * @param versionedResource
     * @param parentVersionedResource
     * @param partUri
     * @param parentWasCheckedOut
     */
    VersionedObjectWithParentAndBindingInfoImpl(T versionedResource, AbstractVersionedResource parentVersionedResource, Uri partUri, boolean parentWasCheckedOut)
    {
        super(versionedResource, parentVersionedResource, partUri, parentWasCheckedOut);
    }
    
    /**
     * Constructor 
     * 
     * @param versionedResource
     * @param helper
     * @param partUri
     */
    VersionedObjectWithParentAndBindingInfoImpl(T versionedResource, ItemVersionCheckOutHelper helper, Uri partUri)
    {
        super(versionedResource, helper, partUri);
    }

    /**
     * Computes diff between the two non-null binding nodes.
     * 
     * @param endpointSourceBindingNode
     * @param endpointDestinationBindingNode
     * @throws ProductDefinitionException 
     */
    void compareBindingNodes(PartBindingNode endpointSourceBindingNode, PartBindingNode endpointDestinationBindingNode) throws ProductDefinitionException
    {
        // Each binding node maps a concept URI to its bound version URIs, where a null version
        // means no version is bound.
        Set<Uri> removedVersionUris = new HashSet<Uri>();
        Set<Uri> addedVersionUris = new HashSet<Uri>();
        Set<Uri> changedVersionUris = new HashSet<Uri>();
        
        Map<Uri, Set<Uri>> sourceConceptUriToVersionUris = endpointSourceBindingNode.getConceptAndBoundVersionUris();
        Map<Uri, Set<Uri>> destinationConceptUriToVersionUris = endpointDestinationBindingNode.getConceptAndBoundVersionUris();

        Set<Uri> onlyInSourceConceptUris = new HashSet<Uri>(sourceConceptUriToVersionUris.keySet());
        onlyInSourceConceptUris.removeAll(destinationConceptUriToVersionUris.keySet());
        
        Set<Uri> onlyInDestinationConceptUris = new HashSet<Uri>(destinationConceptUriToVersionUris.keySet());
        onlyInDestinationConceptUris.removeAll(sourceConceptUriToVersionUris.keySet());
        
        // The union minus both one-sided sets is the intersection. For example, source {A,B} and
        // destination {B,C} give {A,B,C}, then {B,C} after removing {A}, then {B} after removing
        // {C}.
        Set<Uri> inBothSourceAndDestinationConceptUris = new HashSet<Uri>(sourceConceptUriToVersionUris.keySet());
        inBothSourceAndDestinationConceptUris.addAll(destinationConceptUriToVersionUris.keySet());
        
        // remove from the union (of concept uris in source and destination) 
        // the set of concept uris that is only in source and the set of concept Uris that is only in destination, 
        // so that we end up with the set of concept Uris that is in both source and destination.
        inBothSourceAndDestinationConceptUris.removeAll(onlyInSourceConceptUris);
        inBothSourceAndDestinationConceptUris.removeAll(onlyInDestinationConceptUris);
        
        // [in source, but not in destination] change (remove the version uris that are bound by the concept Uris bound in the source)
        for (Uri conceptUri : onlyInSourceConceptUris)
        {
            Set<Uri> versionUris = sourceConceptUriToVersionUris.get(conceptUri);
            for (Uri versionUri : versionUris)
            {
                // A concept present in only one side contributes all of its non-null versions to
                // the removed or added set.
                if (versionUri != null) // null version URI is not interesting as it is not selected in the source, nothing to unselect the version in the destination
                    removedVersionUris.add(versionUri);
            }
        }
        
        // [not in source, but in destination] change (add the version uris that are bound by the concept Uris bound in the destination)
        for (Uri conceptUri : onlyInDestinationConceptUris)
        {
            Set<Uri> versionUris = destinationConceptUriToVersionUris.get(conceptUri);
            for (Uri versionUri : versionUris)
            {
                if (versionUri != null) // null version URI is not interesting as it is empty in the destination, nothing to select anymore
                    addedVersionUris.add(versionUri);
            }
        }
        
        // [in source and destination]
        Set<Uri> changedInDestinationVersionUris = new HashSet<Uri>();
        // A destination version missing from the source set of the same concept counts as changed.
        // For example, source A→{v1} and destination A→{v2} record v2 as changed, while v1 is not
        // recorded as removed.
        Set<Uri> sourceVersionUrisThatAreEmptyInDestination = new HashSet<Uri>();
        for (Uri conceptUri: inBothSourceAndDestinationConceptUris)
        {
            Set<Uri> boundVersionUris = sourceConceptUriToVersionUris.get(conceptUri);
            Set<Uri> destinationVersionUris = destinationConceptUriToVersionUris.get(conceptUri);
            for (Uri versionUri : destinationVersionUris)
            {
                if (versionUri == null)
                {
                    // destination version uri is null,
                    // it means that the destination concept does not have a bound version 
                    boolean sourceDestinationVersionWasNull = boundVersionUris.contains(null);
                    if (!sourceDestinationVersionWasNull)
                    {
                        // save the source version uris that will be emptied in the destination
                        Set<Uri> versionUris = sourceConceptUriToVersionUris.get(conceptUri);
                        for (Uri sourceVersionUri : versionUris)
                        {
                            // Null entries are skipped because they name no version to report.
                            if (sourceVersionUri != null)
                                sourceVersionUrisThatAreEmptyInDestination.add(sourceVersionUri);
                        }
                    }
                }
                else if (!boundVersionUris.contains(versionUri))
                {
                    changedInDestinationVersionUris.add(versionUri);
                }
            }
        }
        
        changedVersionUris.addAll(changedInDestinationVersionUris);
        
        // All unique resources
        Set<Uri> allResourcesToLoadAsNamed = new HashSet<Uri>();
    
        // Merging the URIs into one set means each version is loaded once, in a single batch, even
        // if it appears in several categories.
        allResourcesToLoadAsNamed.addAll(addedVersionUris);
        allResourcesToLoadAsNamed.addAll(removedVersionUris);
        allResourcesToLoadAsNamed.addAll(changedVersionUris);
        allResourcesToLoadAsNamed.addAll(sourceVersionUrisThatAreEmptyInDestination);
        
        // Create the resource cache
        ResourceCache resourceCache = new ResourceCache();
        
        // Load all referenced versions into the resource cache
        ResourceUtils.getResources(allResourcesToLoadAsNamed, AbstractVersionedResource.class, resourceCache);
        
        /* To show the user further descriptive information for all the versions, grab that information and cache it in the resource cache. */
        Uri user = ProductDefinitionUtils.getCurrentUser();
        // Display-only properties are cached for the current user before the objects are read from
        // the cache below, so the stored objects carry them.
        ItemVersionUtils.fillCachedDisplayOnlyProperties(resourceCache.getUris(ItemVersionResource.class), user, resourceCache);
        ConfigurationVersionUtils.cachedNamedCollectionsMember(resourceCache.getUris(ConfigurationVersionResource.class), user, resourceCache);
        
        // Store the versions into the class fields
        for (Uri uri : addedVersionUris)
        {
            // Objects come from the shared cache, so a URI that appears in several sets maps to
            // the same instance.
            addedVersions.add(resourceCache.getResource(uri, AbstractVersionedResource.class));
        }
        for (Uri uri : removedVersionUris)
        {
            removedVersions.add(resourceCache.getResource(uri, AbstractVersionedResource.class));
        }
        
        for (Uri uri : changedVersionUris)
        {
            changedVersions.add(resourceCache.getResource(uri, AbstractVersionedResource.class));
        }

        for (Uri uri : sourceVersionUrisThatAreEmptyInDestination)
        {
            sourceVersionsThatAreEmptyInDestination.add(resourceCache.getResource(uri, AbstractVersionedResource.class));
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.relm.productdefapi.VersionedObjectWithParentAndBindingInfo#getRemovedVersions()
     */
    @Override
    public Set<AbstractVersionedResource> getRemovedVersions()
    {
        // Callers get an unmodifiable live view. They cannot change the set, but they do see later
        // additions.
        return Collections.unmodifiableSet(removedVersions);
    }

    /* (non-Javadoc)
     * @see com.ibm.relm.productdefapi.VersionedObjectWithParentAndBindingInfo#getAddedVersions()
     */
    @Override
    public Set<AbstractVersionedResource> getAddedVersions()
    {
        return Collections.unmodifiableSet(addedVersions);
    }

    /* (non-Javadoc)
     * @see com.ibm.relm.productdefapi.VersionedObjectWithParentAndBindingInfo#getChangedVersions()
     */
    @Override
    public Set<AbstractVersionedResource> getChangedVersions()
    {
        return Collections.unmodifiableSet(changedVersions);
    }


    /* (non-Javadoc)
     * @see com.ibm.relm.productdefapi.VersionedObjectWithParentAndBindingInfo#getVersionsInSourceThatAreEmptyInDestination()
     */
    @Override
    public Set<AbstractVersionedResource> getVersionsInSourceThatAreEmptyInDestination()
    {
        return Collections.unmodifiableSet(sourceVersionsThatAreEmptyInDestination);
    }
}
