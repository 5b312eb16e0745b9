package com.ibm.relm.productdefapi;

import com.ibm.relm.productdefapi.internal.InternalPartResource;

/**
 * Mutable class used for defining parts in a configuration resource. A (part) can be considered ot be part of a {@link ConfigurationResource}.
 * <p>
 * A part is a placeholder for an {@link ItemResource} in the product structure. 
 * <p>
 * Product definition objects supporting composition (like {@link ConfigurationResource}s and {@link ComponentGroupResource}s)
 * reference {@link PartResource}s, or resources derived from them
 * (like {@link ContributionPartResource}s or {@link ComponentResource}s) rather than uniformly to {@link ItemVersionResource} versions like Items or Components directly. 
 * <p>
 * The contents of a part, identified by its {@code dcterms:title} and {@code pd:contributedPart} attributes, may change over time. 
 * <p>
 * When a part is specified in terms of a series of def:constraints then its history can be demonstrated using a sequence of successive {@link ConfigurationVersionResource}s.
 *
 * @see ConfigurationResource
 * @see ConfigurationVersionResource
 * @see ComponentGroupResource
 * @see ComponentResource
 */
public final class PartResource extends InternalPartResource {
    /**
     * Create an empty partresource.
     */
    public PartResource() {};

    /**
     * Create a PartResource and reference it to an ItemVersionResource.
     * <p>
     * The specified {@link ItemVersionResource} must have a non-null {@code pd:itemOf} statement in order for the described part to have a well-defined {@code dcterms:title} statement and so the structure can be rendered appropriately.
     * 
     * @param itemVersion ItemVerionResource to reference
     * @param isPinned If true, this part identifies a specific ItemVersionResource and will not be unpinned automatically. If false it is assumed that Construct Releases are performed over time to ItemResource heads and Configurations built from them.
     * @throws ProductDefinitionException 
     */
    @Deprecated
    public PartResource(ItemVersionResource itemVersion, boolean isPinned) throws ProductDefinitionException {
    	// The superclass binds the part to the item version with the given pin flag. The creation
    	// date and creator are recorded afterwards, and an existing creator is kept.
    	super(itemVersion, isPinned); 
        this.setCreated();
        this.setCreatorIfNotAlreadySet();
    }
}
