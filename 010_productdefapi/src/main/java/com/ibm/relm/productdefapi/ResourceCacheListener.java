package com.ibm.relm.productdefapi;

import com.ibm.relm.productdefapi.internal.AbstractResource;

/**
 * Listener to changes in a {@link ResourceCache}
 */
public interface ResourceCacheListener {

    /**
     * This method is called when a resource is explicitly added to the current
     * {@link ResourceCache}.  If the resource already exists in the
     * cache, the old resource is removed and the new resource is added
     * (you will get a call to {@code resourceRemoved} followed by a call
     * to {@code resourceAdded}).
     * It is the calling code's responsibility to add all other resources required to
     * completely represent a resource.  For example, if you have an
     * {@link ItemVersionResource} representing an Item Version
     * and you want to add the {@link ItemResource} for that Item Versions to
     * the cache, you will first get a call for the {@link ItemVersionResource}
     * that was explicitly added to the cache, and then you will get another call
     * later on for the {@link ItemResource} you requested.
     * @param resource The resource that was added to the cache.
     */
    public abstract void resourceAdded( AbstractResource resource );

    /**
     * This method is called when a resource is explicitly removed from the current
     * {@link ResourceCache}.
     * It is the calling code's responsibility to remove all other resources required to
     * completely represent a resource.  For example, if you have an
     * {@link ItemVersionResource} representing an Item Version
     * and you want to remove the {@link ItemResource} for that Item Versions from
     * the cache, you will first get a call for the {@link ItemVersionResource}
     * that was explicitly removed from the cache, and then you will get another call
     * later on for the {@link ItemResource} you requested.
     * @param resource The resource that was removed from the cache.
     */
    public abstract void resourceRemoved( AbstractResource resource );

}
