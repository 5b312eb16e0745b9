package com.ibm.relm.productdefapi;

import com.ibm.relm.productdefapi.internal.AbstractPdRdfResource;
import com.ibm.relm.productdefapi.internal.InternalPartResource;
import com.ibm.relm.productdefapi.internal.ParentItemVersionViewParts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Contains a {@link AbstractPdRdfResource} subclass that was instantiated via the product
 * definition API, together with information about the ItemVersion that contained or owned the
 * resource and whether the containing/owning ItemVersion was checked out.
 */
public class AbstractPdRdfResourceWithInfo<T extends AbstractPdRdfResource> {
    /**
     * Constructor for newly created Part, ItemVersion, TagAssociation and Snapshot resources
     * 
     * @param resource
     *            the AbstractPdRdfResource subclass just instantiated.
     * @param itemVersionResource
     *            the ItemVersionResource subclass instance that contains this part, or owns this
     *            tag or snapshot, or null if this resource is a new ItemVersion
     * @param wasCheckedOut
     *            true if this resource was successfully checked out
     */
    public AbstractPdRdfResourceWithInfo(T resource, ItemVersionResource itemVersionResource,
            boolean wasCheckedOut) {
        // Only the resource is required, because getUri dereferences it. The ItemVersion may be
        // null, as for a new ItemVersion.
        if (resource == null) {
            throw new NullPointerException("null resource");
        }
        this.resource = resource;
        this.itemVersionResource = itemVersionResource;
        this.wasCheckedOut = wasCheckedOut;
    }

    /**
     * Constructor for newly created Part, TagAssociation and Snapshot resources
     * 
     * @param resource
     *            the AbstractPdRdfResource subclass just instantiated.
     * @param parentItemVersionViewParts
     *            the object representing an ItemVersion (within a branch and view) that contains
     *            this part, or owns this tag or snapshot
     */
    public AbstractPdRdfResourceWithInfo(T resource,
            ParentItemVersionViewParts parentItemVersionViewParts) {
        // The ItemVersion and its checkout flag are read once here. A later change to
        // parentItemVersionViewParts does not reach this instance. A null argument fails here with
        // a NullPointerException.
        this(resource, parentItemVersionViewParts.getItemVersionResource(),
                parentItemVersionViewParts.wasCheckedOut());
    }

    /**
     * Retrieves the resource
     * 
     * @return the resource instance
     */
    public T getResource() {
        return resource;
    }

    /**
     * Retrieves the frontside URI for this resource
     * 
     * @return the URI
     */
    public Uri getUri() {
        return resource.getFrontsideUri();
    }

    /**
     * Retrieves the ItemVersion instance that contains or owns this resource, or null if there is
     * none.
     * 
     * @return the ItemVersion instance, or null
     */
    public ItemVersionResource getParentOrOwnerItemVersionResource() {
        return itemVersionResource;
    }

    /**
     * Retrieves the frontside URI of the ItemVersion that contains or owns this resource, or null
     * if there is none.
     * 
     * @return the ItemVersion URI, or null
     */
    public Uri getParentOrOwnerItemVersionUri() {
        // Returns null, not an exception, when there is no containing or owning ItemVersion.
        return itemVersionResource == null ? null : itemVersionResource.getFrontsideUri();
    }

    /**
     * Returns whether the ItemVersion that contains or owns this resource was checked out when
     * this resource was instantiated.
     * 
     * @return true if the ItemVersion was checked out
     */
    public boolean wasParentOrOwnerCheckedOut() {
        return wasCheckedOut;
    }

    /**
     * Record the PartResources that were added to this part. Used when creating an ItemVersion
     * containing referenced parts, or when adding parts to a ItemVersion.
     * 
     * @param partResources
     *            the added PartResources
     */
    public void setAddedPartResources(Collection<PartResource> partResources) {
        if (partResources == null) {
            throw new NullPointerException("null partResources");
        }
        // The caller's collection is copied, so later changes to it are not seen here. Each call
        // replaces the earlier list rather than adding to it.
        addedPartResources = new ArrayList<PartResource>(partResources);
    }

    /**
     * Get the PartResources that were added to this part. Used when creating an ItemVersion
     * containing referenced parts, or when adding parts to a ItemVersion.
     * 
     * @return unmodifiable list of PartResources (possibly empty)
     */
    public List<PartResource> getAddedPartResources() {
        // Read-only view of the internal copy. It is empty until setAddedPartResources is called.
        return Collections.unmodifiableList(addedPartResources);
    }

    /**
     * Get the frontside URIs of the added Parts.
     * 
     * @return unmodifiable list of added Part URIs
     */
    public List<Uri> getAddedPartUris() {
        List<Uri> partUris = new ArrayList<Uri>();
        // The loop variable type compiles only because every PartResource is an
        // InternalPartResource.
        for (InternalPartResource partResource : addedPartResources) {
            partUris.add(partResource.getFrontsideUri());
        }
        // A new list is built on each call, in the same order as getAddedPartResources.
        return Collections.unmodifiableList(partUris);
    }

    /**
     * Get the updated PartResource of this Part.
     * 
     * @return Updated PartResource
     */
    public PartResource getUpdatedPartResource() {
        return updatedPartResource;
    }

    /**
     * Record the PartResource that was updated.
     * 
     * @param partResource
     *            the updated PartResource
     */
    public void setUpdatedPartResource(PartResource partResource) {
        // Null is accepted and clears any earlier value.
        this.updatedPartResource = partResource;
    }

    private T resource = null;

    private ItemVersionResource itemVersionResource = null;

    private boolean wasCheckedOut = false;

    /**
     * Starts as the shared immutable empty list. It is replaced by a copy, never modified in
     * place.
     */
    private List<PartResource> addedPartResources = Collections.emptyList();

    private PartResource updatedPartResource = null;
}
