package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceSummary;
import com.ibm.relm.productdefapi.Uri;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

/**
 * Implementation for {@link ResourceSummary}.
 * IDs resources using a URI and supports comparison on the URI.  Also
 * provides a readable {@link #toString()} method. Implements {@link JazzUsersAssociation}.
 * 
 */
class ResourceSummaryImpl implements ResourceSummary, JazzUsersAssociation {
    
    /**
     * Used to identify the resource. May not be null
     */
    private Uri uri;
    
    /**
     * The resource title. May be null
     */
    private String title = null;

    /**
     * The resource creation date. May be null
     */
    private Date creationDate = null;
    
    /**
     * The user who created the resource. May be null
     */
    private Uri createdBy = null;
    
    /**
     * See {@link #exists()}
     */
    private boolean exists;
    
    /**
     * Creates a new resource summary
     * @param uri the resource URI
     */
    ResourceSummaryImpl(Uri uri) {
        if (uri == null) {
            throw new NullPointerException("null uri");
        }
        this.uri = uri;
    }
    
    /**
     * Gets the resourceUri.  May not be null
     */
    @Override
    public Uri getUri() {
        return uri;
    }
    
    /**
     * Sets the title
     * @param title may be null
     */
    void setTitle(String title) {
        this.title = title;
    }
    
    /**
     * Gets the title. May be null
     */
    @Override
    public String getTitle() {
        return title;
    }
    
    /**
     * Sets the creation date.
     * @param creationDate a deep copy is made
     * @throws NullPointerException if creationDate is null
     */
    void setCreationDate(Date creationDate) {
        // Stores a copy, so later changes to the caller's Date do not reach this summary. A null
        // argument throws from getTime().
        this.creationDate = new Date(creationDate.getTime());
    }
    
    /**
     * Gets the creation date. May be null
     */
    @Override
    public Date getCreationDate() {
        // Returns a fresh copy on each call, so callers cannot change the stored date.
        return (creationDate == null) ? null : new Date(creationDate.getTime());
    }
    
    /**
     * Sets the user who created the resource
     * @param createdBy may be null
     */
    void setCreatedBy(Uri createdBy) {
        this.createdBy = createdBy;
    }
    
    /**
     * Gets the user who created the resource
     * @return the user who created the resource. May be null
     */
    @Override
    public Uri getCreatedBy() {
        return createdBy;
    }
    
    /**
     * Sets whether the resource exists.
     * @param exists
     */
    void setExists(boolean exists) {
        this.exists = exists;
    }
    
    /**
     * Determines if the resource exists.
     * @return true if the resource exists when the summary was created or
     * false if it doesn't.
     */
    @Override
    public boolean exists() {
        return exists;
    }
    
    @Override
    public boolean equals(Object other) {
        // Identity is the URI alone. Summaries with the same URI are equal even if their title,
        // dates, creator or exists flag differ.
        if (other instanceof ResourceSummaryImpl) {
            return this.uri.equals(((ResourceSummaryImpl) other).uri);
        } else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        // Hashes only the URI to stay consistent with equals. This is safe because uri is never
        // null after construction.
        return this.uri.hashCode();
    }
    
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.
            append("ResourceSummaryImpl(\"").
            append(uri.asUriString()).
            append('"');
        // The title part is left out when the title is null. For example, a summary for "a/b"
        // titled "T" prints as ResourceSummaryImpl("a/b", "T"), and without a title it prints as
        // ResourceSummaryImpl("a/b").
        if (title != null) {
            stringBuilder.
                append(", \"").
                append(title).
                append('"');
        }
        stringBuilder.append(')');
        return stringBuilder.toString();
    }

    @Override
    public Set<Uri> getAssociatedJazzUsers() throws ProductDefinitionException {
        // The only associated user is the creator. The result is an empty set when the creator is
        // unknown and a one-element set otherwise.
        if (createdBy == null) {
            return Collections.emptySet();
        } else {
            return Collections.singleton(createdBy);
        }
    }

}
