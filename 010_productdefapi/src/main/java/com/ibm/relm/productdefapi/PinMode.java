package com.ibm.relm.productdefapi;

/**
 * The ways in which a part can be pinned to the resource it contributes.
 */
public enum PinMode {
    /**No pinning; used if the part points to an Item. For this value, the Construct Release process is expected to apply any specified make releases. */
    UNPINNED(new Qname("pd_ext", "unpinned")),
    /**Fully pinned to a prerelease/release version in time. If the part points to an Item a Make Construct Release operation creating newer versions on that Item head will not affect this part. The same applies to a part contributing a configuration version; the part points at a specific version of the contributed configuration and shall not be affected subsequently by offline construct releases on that configuration. */
    VERSION_PINNED(new Qname("pd_ext", "versionPinned")),
    /**Pin to the same prerelease/release branch as it was in the contributing resource (part or configuration version). This value is allowed normally only for Parts that contribute part versions by-reference. (Arguably it could be allowed for a contribution of configuration version by by-reference.) */
    BRANCH_PINNED(new Qname("pd_ext", "branchPinned")),
    /** *Same as BRANCH_PINNED but when contributing a configuration version the binding is eased to a configuration version part binding so that the referenced configuration version may be updated if it is mutable.  If the referenced configuration version is not mutable, the part of it will be the one specified in the contribution.  Use this when a subcontribution by value will be updated to add fixes without propagating changes up the contribution tree.
     * WARNING: use of this results in a configuration version contributed by by-value to mutate!
     *  */
    BRANCH_PINNED_WHILE_MUTABLE(new Qname("pd_ext", "branchPinnedWhileMutable"));

    /**
     * The pd_ext URI standing for this mode. getPinMode maps it back to the constant.
     */
    private Uri value;
    
    private PinMode(Uri value) {this.value = value;}

    /**
     * Get the URI that corresponds to this PinMode option.
     */
    public Uri getValue() {return value;}
    
    /**
     * Gets the PinMode that corresponds to the given URI. 
     * 
     * @param uri the URI of a pin mode
     * @return the {@link PinMode} if found, otherwise null.
     */
    public static PinMode getPinMode(Uri uri) {
        // This is a linear scan over the four constants. A URI that matches none of them returns
        // null, which callers must handle.
        for (PinMode pinMode : PinMode.values())
            if (pinMode.getValue().equals(uri))
                return pinMode;

        return null;
    }
    
    /**
     * Compares pin modes for audit purposes: BRANCH_PINNED and BRANCH_PINNED_WHILE_MUTABLE are treated as
     * equal to each other, all other pin modes only equal themselves.
     * 
     * @param other in the testee role
     * @return true if the value is acceptable for audit
     */
    public boolean equalsForAudit(PinMode other) {
        // && binds tighter than ||, so the two branch modes match each other and every other mode
        // matches only itself. BRANCH_PINNED against BRANCH_PINNED_WHILE_MUTABLE is true; UNPINNED
        // against VERSION_PINNED is false. other must not be null when this is a branch mode.
        return (this.equals(PinMode.BRANCH_PINNED) || this.equals(PinMode.BRANCH_PINNED_WHILE_MUTABLE))
            && (other.equals(PinMode.BRANCH_PINNED) || other.equals(PinMode.BRANCH_PINNED_WHILE_MUTABLE)) 
            || this.equals(other);
    }
};
