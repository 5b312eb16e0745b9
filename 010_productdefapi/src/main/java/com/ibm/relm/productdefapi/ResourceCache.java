package com.ibm.relm.productdefapi;

import com.ibm.relm.productdefapi.internal.AbstractPdRdfResource;
import com.ibm.relm.productdefapi.internal.AbstractResource;
import com.ibm.relm.productdefapi.internal.ResourceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A cache for {@link AbstractResource}s.<br/>
 * Functionality includes:<br/>
 * <ul>
 * <li>getting, adding and removing {@link AbstractResource}s</li>
 * <li>listening for changes to the cache of {@link AbstractResource}s</li>
 * </ul>
 */
public class ResourceCache {

    // please be careful to update the hashCode and equals methods when new members are added.
    private final Map<Uri, AbstractResource> resourceForUri = new HashMap<Uri, AbstractResource>();
    /**
     * Listeners are notified in registration order. The same listener may appear more than once
     * and is then called once per registration.
     */
    private final List<ResourceCacheListener> listeners = new ArrayList<ResourceCacheListener>();
    /**
     * Never null: a missing or empty set is stored as the shared immutable empty set.
     */
    private Set<AdditionalCacheContent> additionalContent = Collections.emptySet();
    /**
     * Only stored and returned here. Null means no exception was recorded.
     */
    private ProductDefinitionException exceptionFetchingAdditionalContent;
    /**
     * Defaults to true. Only the boolean constructor can turn the existence check off for
     * addResource.
     */
    private boolean requireResourceExists = true;

    /**
     * Constructs a {@code ResourceCache} without additional cache content.
     */
    public ResourceCache() {
        this( (Set<AdditionalCacheContent>) null );
    }

    /**
     * Constructs a {@code ResourceCache}.
     * @param additionalContent The additional cache content.
     */
    public ResourceCache( final Set<AdditionalCacheContent> additionalContent ) {
        // A null set is accepted and stored as the empty set.
        setAdditionalContent( additionalContent );
    }

    /**
     * Constructs a {@code ResourceCache}.
     * @param requireResourceExists Whether the {@code ResourceCache} should require added {@link AbstractResource}s to exist.
     */
    public ResourceCache( final boolean requireResourceExists ) {
        // Delegating first leaves the additional content empty. The flag is set afterwards, so it
        // overrides the default.
        this();
        this.requireResourceExists = requireResourceExists;
    }

    /**
     * Gets the additional cache content.
     * @return The additional cache content.
     */
    public Set<AdditionalCacheContent> getAdditionalContent() {
        // A read-only view of the private copy. Callers cannot change the stored set through it.
        return Collections.unmodifiableSet(additionalContent);
    }

    /**
     * Sets the additional cache content.
     * @param additionalContent The additional cache content.
     */
    public void setAdditionalContent( final Set<AdditionalCacheContent> additionalContent ) {
        // Null and empty are treated the same, so the field never holds null.
        if ( additionalContent == null || additionalContent.isEmpty() ) {
            this.additionalContent = Collections.emptySet();
        } else {
            // Copied so later changes to the caller's set do not reach this cache.
            this.additionalContent = new HashSet<AdditionalCacheContent>(additionalContent);
        }
    }

    /**
     * If an additionalException exception was specified, return that exception.
     * @return Exception encountered retrieving additional content; otherwise, null
     */
    public ProductDefinitionException getAdditionalContentException() {
        return exceptionFetchingAdditionalContent;
    }

    /**
     * If an additionalException exception was specified, set that exception for the current
     * {@link ResourceCache}.
     * @param exception Exception encountered retrieving additional content.
     */
    public void setAdditionalContentException( final ProductDefinitionException exception ) {
        this.exceptionFetchingAdditionalContent = exception;
    }

    /**
     * Adds the fields from the specified {@link AbstractResource} to the {@code ResourceCache}.
     * @param resourceToAdd The {@link AbstractResource} to add.
     */
    public void addResource( final AbstractResource resourceToAdd ) throws IllegalArgumentException {
        // Null fails with NullPointerException, not the declared IllegalArgumentException. The
        // null check runs before the existence check, so resourceExists is never called on null.
        if ( resourceToAdd == null ) {
            throw new NullPointerException( "null resource." );
        } else if ( requireResourceExists && ! resourceToAdd.resourceExists( ) ) {
            throw new IllegalArgumentException( "You cannot add a resource that does not exist." );
        }
        Uri resourceFrontsideUri = resourceToAdd.getFrontsideUri( );
        // A resource already cached at the same frontside URI is removed first. Listeners
        // therefore get resourceRemoved for the old one before resourceAdded for the new one, as
        // ResourceCacheListener documents.
        AbstractResource previousResource = resourceForUri.get( resourceFrontsideUri );
        if( previousResource != null ) {
            removeResource( previousResource );
        }
        resourceForUri.put( resourceToAdd.getFrontsideUri(), resourceToAdd );
        // Listeners run after the map is updated, so the new resource is already visible to them
        // through this cache.
        for (ResourceCacheListener resourceCacheListener : listeners) {
            resourceCacheListener.resourceAdded(resourceToAdd);
        }
    }

    /**
     * Adds the fields from the specified collection of {@link AbstractResource RDFIdResources} to the {@code ResourceCache}.
     * @param resourcesToAdd The collection of {@code RDFIdResource}s.
     */
    public void addResources( final Collection<? extends AbstractPdRdfResource> resourcesToAdd ) {
        // A null collection fails before anything is added. If one element fails, the elements
        // before it stay cached.
        if ( resourcesToAdd == null ) {
            throw new NullPointerException( "null resources." );
        }
        for (AbstractPdRdfResource resource : resourcesToAdd) {
            addResource(resource);
        }
    }

    /**
     * Adds the resources from the specified {@link ResourceCache} to this {@code ResourceCache}.
     * @param resourcesToAdd The {@link AbstractResource}s to add.
     */
    public void addResources( final ResourceCache resourcesToAdd ) {
        if ( resourcesToAdd == null ) {
            throw new NullPointerException( "null resourceCache" );
        }
        // Only this cache's listeners and existence rule apply. The source cache and its listeners
        // are left untouched.
        for (AbstractResource resource : resourcesToAdd.resourceForUri.values()) {
            addResource(resource);
        }
    }

    /**
     * Removes the {@link AbstractResource} from this {@code ResourceCache}.
     * @param resourceToRemove The {@link AbstractResource} to remove.
     */
    public void removeResource( final AbstractResource resourceToRemove ) {
        if ( resourceToRemove == null ) {
            throw new NullPointerException( "null resource." );
        }
        // Existing resources are removed by their frontside URI key. Other resources are found by
        // scanning for an equal cached value, and only the first match is removed.
        if (resourceToRemove.resourceExists()) {
            resourceForUri.remove( resourceToRemove.getFrontsideUri() );
            for (ResourceCacheListener listener : listeners) {
                listener.resourceRemoved(resourceToRemove);
            }
        } else {
            for (Map.Entry<Uri, AbstractResource> resourceEntry : resourceForUri.entrySet()){
                final AbstractResource valueResource = resourceEntry.getValue();
                if (valueResource.equals(resourceToRemove)){
                    resourceForUri.remove( resourceEntry.getKey() );
                    for (ResourceCacheListener listener : listeners) {
                        listener.resourceRemoved(valueResource);
                    }
                    // Returning right after the removal matters: continuing to iterate entrySet
                    // after changing the map would throw ConcurrentModificationException.
                    return;
                }
            }
        }
    }

    /**
     * Removes the collection of {@link AbstractResource}s from this {@code ResourceCache}.
     * @param resourcesToRemove The collection of {@link AbstractResource}s to remove.
     */
    public void removeResources( final Collection<? extends AbstractPdRdfResource> resourcesToRemove ) {
        if ( resourcesToRemove == null ) {
            throw new NullPointerException( "null resources." );
        }
        for (AbstractPdRdfResource resource : resourcesToRemove) {
            removeResource(resource);
        }
    }

    /**
     * Removes the {@link AbstractResource} at the specified {@code Uri} from this {@code ResourceCache}.
     * @param uri The resource {@code Uri}.
     */
    public void removeResourceForUri( final Uri uri ) {
        // URIs with no cached resource are ignored silently.
        final AbstractResource resource = resourceForUri.get( uri );
        if ( resource != null ) {
            removeResource( resource );
        }
    }

    /**
     * Removes {@link AbstractResource}s at the specified collection of {@code Uri}s from this {@code ResourceCache}.
     * @param uris The resource {@code Uri}s.
     */
    public void removeResourcesForUris( final Collection<Uri> uris ) {
        // No null check here. A null collection fails with NullPointerException on iteration.
        for ( final Uri uri : uris ) {
            removeResourceForUri( uri );
        }
    }

    /**
     * Whether this {@code ResourceCache} contains an {@link AbstractResource} at the specified
     * {@code Uri} or not.
     * @param uri The resource {@code Uri}
     * @return Whether this {@code ResourceCache} contains the {@code Uri} or not.
     */
    public boolean containsResource( final Uri uri ) {
        return resourceForUri.containsKey( uri );
    }

    /**
     * Gets the {@link AbstractResource} for the specified {@code Uri}.
     * @param uri The {@code Uri} whose resource should be returned.
     * @return The {@link AbstractResource} for the specified {@code Uri} or null if none
     * exists.
     */
    public AbstractResource getResource(final Uri uri) {
        return resourceForUri.get(uri);
    }

    /**
     * Gets the {@link ItemVersionResource} for the specified {@code Uri}.
     * @param iviUri The {@code Uri} whose resource should be returned.
     * @return The {@link ItemVersionResource} for the specified {@code Uri} or null if none
     * exists.
     */
    public ItemVersionResource getItemVersionResource( final Uri iviUri ) {
        // Returns null when nothing is cached. Throws IllegalArgumentException if the cached
        // resource is of another type.
        return getResource( iviUri, ItemVersionResource.class );
    }

    /**
     * Gets the {@link ItemVersionResource} for the specified {@code Uri}s.
     * @param iviUris The {@code Uri}s whose resources should be returned.
     * @return The {@link ItemVersionResource}s for the specified {@code Uri}s.
     * @throws IllegalArgumentException One of the {@code Uri}s is not cached.
     */
    public List<ItemVersionResource> getItemVersionResources( final Collection<? extends Uri> iviUris ) {
        // Fails on the first URI that is uncached or of the wrong type, and no partial list is
        // returned. Input order and duplicates are kept in the result.
        final List<ItemVersionResource> iviResources = new ArrayList<ItemVersionResource>( iviUris.size() );
        for ( final Uri iviUri : iviUris ) {
            final ItemVersionResource iviResource = getResource( iviUri, ItemVersionResource.class );
            if ( iviResource == null ) {
                throw new IllegalArgumentException( "URI not cached: " + iviUri );
            }
            iviResources.add( iviResource );
        }
        return iviResources;
    }

    /**
     * Gets the {@link ItemResource} for the specified {@code Uri}.
     * @param itemUri The {@code Uri} whose resource should be returned.
     * @return The {@link ItemResource} for the specified {@code Uri} or null if none
     * exists.
     */
    public ItemResource getItemResource( final Uri itemUri ) {
        return getResource( itemUri, ItemResource.class );
    }

    /**
     * Gets the {@link PartResource} for the specified {@code Uri}.
     * @param planUri The {@code Uri} whose resource should be returned.
     * @return The {@link PartResource} for the specified {@code Uri} or null if none
     * exists.
     */
    public PartResource getPartResource( final Uri planUri ) {
        return getResource( planUri, PartResource.class );
    }

    /**
     * Gets the {@link ViewResource} for the specified {@code Uri}.
     * @param viewUri The {@code Uri} whose resource should be returned.
     * @return The {@link ViewResource} for the specified {@code Uri} or null if none
     * exists.
     */
    public ViewResource getViewResource( final Uri viewUri ) {
        return getResource( viewUri, ViewResource.class );
    }

    /**
     * Gets the {@link EnumerationResource} for the specified {@code Uri}.
     * @param enumUri The {@code Uri} whose resource should be returned.
     * @return The {@link EnumerationResource} for the specified {@code Uri} or null if none
     * exists.
     */
    public EnumerationResource getEnumerationResource( final Uri enumUri ) {
        return getResource( enumUri, EnumerationResource.class );
    }

    /**
     * Gets the {@link UserResource} for the specified {@code Uri}.
     * @param userUri The {@code Uri} whose resource should be returned.
     * @return The {@link UserResource} for the specified {@code Uri} or null if none
     * exists.
     */
    public UserResource getUserResource( final Uri userUri ) {
        return getResource( userUri, UserResource.class );
    }

    /**
     * Gets the {@link ConfigurationVersionResource} for the specified {@code Uri}.
     * @param iviUri The {@code Uri} whose resource should be returned.
     * @return The {@link ConfigurationVersionResource} for the specified {@code Uri} or null if none
     * exists.
     */
    public ConfigurationVersionResource getConfigurationVersionResource( final Uri iviUri ) {
        return getResource( iviUri, ConfigurationVersionResource.class );
    }

    /**
     * Gets the {@link AbstractResource} for the specified {@code Uri}.
     * @param uri The {@code Uri} whose resource should be returned.
     * @param resourceClass The class of the resource expected to returned for the specified {@code Uri}.
     * You can request a more general class than the exact class found in the cache (for example,
     * request a {@code VersionedRDFIdResource} when a
     * {@code ItemResource} is found in the cache because {@code ItemResource}
     * extends {@code VersionedRDFIdResource}). If the cast fails,
     * an {@code IllegalArgumentException} is thrown.
     * @return The {@link AbstractResource} for the specified {@code Uri} or null if none
     * exists.
     */
    public <T extends AbstractResource> T getResource( final Uri uri, final Class<T> resourceClass ) {
        // Absent URIs give null. A present resource of an incompatible type throws, never returns
        // null.
        final AbstractResource resource = resourceForUri.get( uri );
        if ( resource == null ) {
            return null;
        }
        // isInstance accepts subclasses, so a more general class than the stored one passes.
        if ( ! resourceClass.isInstance( resource ) ) {
            throw new IllegalArgumentException( "The resource at " + uri.asUriString() +
                            " is of type " + resource.getClass().getName() + " but was expected to be of type " + resourceClass.getName() );
        }
        return resourceClass.cast( resource );
    }

    /**
     * Gets the {@link AbstractResource} for the specified {@code Uri}.
     * That resource will be cached in the current {@link ResourceCache} if it is not already
     * cached.
     * @param uri The {@code Uri} whose resource should be returned.
     * @param resourceClass The class of the resource expected to returned for the specified {@code Uri}.
     * You can request a more general class than the exact class found in the cache (for example,
     * request a {@code VersionedRDFIdResource} when a
     * {@code ItemResource} is found in the cache because {@code ItemResource}
     * extends {@code VersionedRDFIdResource}). If the cast fails,
     * an {@code IllegalArgumentException} is thrown.
     * @return The {@link AbstractResource} for the specified {@code Uri}.<br/>
     * <ul>
     * <li> If no such resource already exists in the current {@link ResourceCache}, that resource
     * is created and added to the current {@link ResourceCache} before being returned.</li>
     * <li> If that resource already exists in the current {@link ResourceCache},
     * that existing resource is returned.</li>
     * </ul>
     * @throws ProductDefinitionException
     */
    public <T extends AbstractResource> T getResourceAndCache( final Uri uri, final Class<T> resourceClass ) throws ProductDefinitionException {
        // Fetched only on a cache miss. The fetched resource goes through addResource, so the
        // existence rule and listener calls apply. If fetching throws, the cache is unchanged.
        T resource = getResource( uri, resourceClass );
        if ( resource == null ) {
            resource = ResourceUtils.getResource( uri, resourceClass );
            addResource( resource );
        }
        return resource;
    }

    /**
     * Gets the {@code Uri}s that have a non-null resource in the current {@code ResourceCache}.
     * @return The {@code Uri}s that have a non-null resource in the current {@code ResourceCache}.
     */
    public Set<Uri> getUris() {
        // A live view of the map's keys. It reflects later changes, and removing keys through it
        // bypasses the listeners.
        return resourceForUri.keySet();
    }

    /**
     * Gets the subset of {@code Uri}s from this {@code ResourceCache} that may have a particular
     * {@link AbstractResource} type.
     * @param resourceClass The specified class of {@link AbstractResource}s whose {@code Uri}s should
     * be returned.
     * @return The subset of {@code Uri}s from this {@code ResourceCache} that may have a particular
     * {@link AbstractResource} type.
     */
    public Set<Uri> getUris( final Class<? extends AbstractResource> resourceClass ) {
        // A new set, so the caller may modify it. Subclass instances are included.
        final Set<Uri> uris = new HashSet<Uri>();
        for ( final Map.Entry<Uri, AbstractResource> entry : resourceForUri.entrySet() ) {
            final AbstractResource resource = entry.getValue();
            if ( resourceClass.isInstance( resource ) ) {
                uris.add( entry.getKey() );
            }
        }
        return uris;
    }

    /**
     * Gets the set of {@link AbstractResource}s from this {@code ResourceCache} that may be of
     * a particular {@link AbstractResource} type.
     * @param resourceClass The specified class of {@link AbstractResource}s whose {@code Uri}s should
     * be returned.
     * @return The set of {@link AbstractResource}s from this {@code ResourceCache} that may be of
     * a particular {@link AbstractResource} type.
     */
    public <T extends AbstractResource> Set<T> getResources( final Class<T> resourceClass ) {
        // An unmodifiable snapshot. Later cache changes do not show in it.
        final Set<T> resources = new HashSet<T>();
        for ( final AbstractResource resource : resourceForUri.values() ) {
            if ( resourceClass.isInstance( resource ) ) {
                resources.add( resourceClass.cast( resource ) );
            }
        }
        return Collections.unmodifiableSet( resources );
    }

    /**
     * Removes all resources from this {@code ResourceCache}.
     */
    public void clear() {
        // The values are copied first because removeResource modifies the map. Iterating the live
        // values while removing would throw ConcurrentModificationException. Each removal notifies
        // the listeners.
        final List<AbstractResource> resources = new ArrayList<AbstractResource>(resourceForUri.values());
        for (final AbstractResource resource: resources) {
            removeResource(resource);
        }
    }

    /**
     * Add the specified {@link ResourceCacheListener} to this {@code ResourceCache}.
     * @param listener The {@link ResourceCacheListener} to add.
     */
    public void addListener(final ResourceCacheListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes the specified {@link ResourceCacheListener} from this {@code ResourceCache}.
     * @param listener The {@link ResourceCacheListener} to remove.
     */
    public void removeListener(final ResourceCacheListener listener) {
        // List.remove drops only the first registration of a listener added more than once.
        listeners.remove(listener);
    }

    /**
     * Gets the {@link ResourceCacheListener ResourceCacheListeners} for this {@code ResourceCache}.
     * @return The {@link ResourceCacheListener ResourceCacheListeners} for this {@code ResourceCache}.
     */
    public List<ResourceCacheListener> getListeners() {
        // A read-only view that reflects later addListener and removeListener calls.
        return Collections.unmodifiableList(listeners);
    }

    /**
     * Gets the number of {@link AbstractResource}s stored in this {@code ResourceCache}.
     * @return The number of {@link AbstractResource}s stored in this {@code ResourceCache}.
     */
    public int size() {
        return resourceForUri.size();
    }

    @Override
    public String toString() {
        return resourceForUri.toString();
    }

    /**
     * Only the cached resources decide equality. Listeners, additional content, the stored
     * exception and the existence flag are ignored.
     */
    @Override
    public boolean equals( final Object otherObject ) {
        if ( otherObject instanceof ResourceCache ) {
            return resourceForUri.equals( ( (ResourceCache) otherObject).resourceForUri );
        }
        return false;
    }

    /**
     * Uses the same map as equals, keeping equal caches at equal hash codes.
     */
    @Override
    public int hashCode() {
        return resourceForUri.hashCode();
    }

}
