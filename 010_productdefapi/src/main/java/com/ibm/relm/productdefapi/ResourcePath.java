package com.ibm.relm.productdefapi;

import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;

import java.util.List;

/**
 * Representation of the path back up to the root Item Version.
 */
public interface ResourcePath {

    /**
     * @return The {@link ResourcePathEntry}s that comprise this path.
     */
    public List<ResourcePathEntry> getUpwardsResourcePathEntries();

    /**
     * @return The parent {@link AbstractVersionedResource}s along the path.
     */
    public List<AbstractVersionedResource> getUpwardsVersionedResources();

    /**
     * @return The parent {@link AbstractVersionedResource}s along the path by their IDs.
     */
    public List<Uri> getUpwardsVersionedResourceUris();

}
