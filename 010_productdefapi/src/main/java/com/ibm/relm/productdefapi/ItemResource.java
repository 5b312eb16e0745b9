package com.ibm.relm.productdefapi;

import com.ibm.relm.productdefapi.internal.InternalItemResource;

/**
 * An potentially-mutable resource that represents a product or a part of a product. These can be organized in a tree to define a product hierarchy. The contents and hierarchy of that tree can change as the ItemResource evolves.
 * <p>
 * The ItemResource logically represents a link between a product and all of its published versions. If you add an {@link ItemVersionResource} to the ItemResource the {@link ItemVersionResource} becomes part of that product. This allows a complete and persistent history to be developed over time on the ItemResource.
 * <p>
 * The addition of an {@link ItemVersionResource} to an ItemResource makes the new {@link ItemVersionResource} into a new "published" version in that product history. A published {@link ItemVersionResource} can then be used to define the contributions of a the part to a {@link ConfigurationVersionResource}.
 * <p>
 * An ItemResource with no ItemVersionResources is referred to as "head-only" in the API. The head-only state permits changes to be made to ItemResources (or child TouchPointResources) without making these changes published when the head-only ItemResource gets it first published {@link ItemVersionResource}.
 * 
 * @see ItemVersionResource
 * @see ConfigurationVersionResource
 */
public final class ItemResource extends InternalItemResource {

    /**
     * Create an empty (not controlled) ItemResource.
     */
    public ItemResource() throws ProductDefinitionException {
        // Title, creation date and creator are not set here, so this instance has none of them
        // until they are set.
        super(true); // standard ItemResource always has a default dimensionless branch
    }

    /**
     * Create an ItemResource with the specified title.
     * 
     * @param title
     */
    public ItemResource(XmlLiteral title) throws ProductDefinitionException {
        // Delegating to this() always gives a default dimensionless branch. Use the two-argument
        // constructor to choose otherwise.
        this(); // invoke the constructor above
        setTitle(title);
        // The creator is set only if absent, so a creator set earlier in construction is kept.
        setCreated();
        setCreatorIfNotAlreadySet();
    }

    /**
     * Create an ItemResource with the specified title.
     * 
     * @param title
     * @throws ProductDefinitionException
     */
    public ItemResource(String title) throws ProductDefinitionException {
        this(new XmlLiteral(title, false));
    }

    /**
     * Constructor that supports creation of an ItemResource with or without a default dimensionless branch.
     * 
     * @param title
     * @throws ProductDefinitionException
     */
    public ItemResource(XmlLiteral title, boolean hasDefaultBranch) throws ProductDefinitionException {
        // These are the same steps as the title constructor, but the caller decides whether a
        // default dimensionless branch exists.
        super(hasDefaultBranch);
        setTitle(title);
        setCreated();
        setCreatorIfNotAlreadySet();
    }

}
