package com.ibm.relm.productdefapi;

import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;

/**
 * One entry in a ResourcePath.
 */
public interface ResourcePathEntry {

    /**
     * @return The {@link Uri} that identifies this resource.
     */
    public Uri getPartUri();

    /**
     * @return The {@link Uri} that identifies the specific version of this resource.
     */
    public Uri getVersionUri();

    /**
     * @return This entry's {@link AbstractVersionedResource}.
     */
    public AbstractVersionedResource getVersionedResource();
}
