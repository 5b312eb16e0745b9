/*
 * Holds string constants naming properties that are used only for display; the class itself cannot
 * be instantiated.
 */
package com.ibm.relm.productdefapi;

public final class DisplayOnlyPropertyNames {

    /**
     * Prevent instantiation.
     */
    private DisplayOnlyPropertyNames() throws UnsupportedOperationException {
        // Throwing here also blocks instantiation through reflection, which the private modifier
        // alone does not prevent.
        throw new UnsupportedOperationException("Do not instantiate");
    }

    public final static String IS_TIP_VERSION = "isTipVersion";
    public final static String TIP_ITEM_VERSION = "tipItemVersion";
    public final static String NAMED_COLLECTIONS_MEMBER = "namedCollectionsMember";
    public final static String NAMED_COLLECTIONS_TIP_MEMBER = "namedCollectionsTipMember";
    public final static String BRANCH_DIMENSION_ENUMERATION_VALUE_PAIR_MAP = "branchDimensionEnumerationValuePairMap";

}
