package com.ibm.relm.productdefapi;

import java.util.Date;

/**
 * Summary information about a resource in Product Definition.
 */
public interface ResourceSummary {

    /**
     * @return The {@link Uri} of this resource.
     */
    public Uri getUri();

    /**
     * @return The title of this resource.
     */
    public String getTitle();

    /**
     * @return The creation date of this resource.
     */
    public Date getCreationDate();

    /**
     * @return The {@link Uri} of the user who created the resource.
     */
    public Uri getCreatedBy();

    /**
     * @return Whether the actual resource exists or not.
     */
    public boolean exists();
}
