package com.ibm.relm.productdefapi;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The input for any of the {@link ProductDefinitionService} checkout methods. Construct one of
 * these and pass to a checkout if you want to specify parameters other than the defaults.
 */
public class CheckOutArguments {
    /**
     * Arguments for a item version checkout.
     * 
     * @param itemVersionUri
     *            the unique resource identifier (URI) of the item version that is checked out
     * @param branchDimensions
     *            the values to use to construct a new branch, or null to just check out the item
     *            version
     * @param pinnedMode
     *            indicate how reference parts should be pinned
     * @param contextParentPartUri
     *            the URI of an existing part in the item version's view whose child parts should be
     *            pinned according to the pinnedMode
     */
    public CheckOutArguments(Uri itemVersionUri,
            Map<VvcDimensionResource, VvcEnumerationValueResource> branchDimensions,
            PinnedMode pinnedMode, Uri contextParentPartUri) {
        // itemVersionUri and pinnedMode are required, and toString dereferences both without a
        // check. The other arguments may be null.
        if (itemVersionUri == null) {
            throw new NullPointerException("null itemVersionUri");
        }
        if (pinnedMode == null) {
            throw new NullPointerException("null pinnedMode");
        }
        this.itemVersionUri = itemVersionUri;
        // Null means check out the item version without a new branch. Any non-null map, even an
        // empty one, is copied and kept non-null, so that distinction survives.
        if (branchDimensions != null) {
            this.branchDimensions = new HashMap<VvcDimensionResource, VvcEnumerationValueResource>(
                    branchDimensions);
        }
        this.pinnedMode = pinnedMode;
        this.contextParentPartUri = contextParentPartUri;
    }

    /**
     * Arguments for a item version checkout without a branch.
     * 
     * @param itemVersionUri
     *            the unique resource identifier (URI) of the item version that is checked out
     * @param pinnedMode
     *            indicate how reference parts should be pinned
     * @param contextParentPartUri
     *            the URI of an existing part in the item version's view whose child parts should
     *            be pinned according to the pinnedMode
     */
    public CheckOutArguments(Uri itemVersionUri, PinnedMode pinnedMode, Uri contextParentPartUri) {
        this(itemVersionUri, null, pinnedMode, contextParentPartUri);
    }

    /**
     * Arguments for a item version checkout without a branch and with {@link PinnedMode#UNCHANGED}.
     * 
     * @param itemVersionUri
     *            the unique resource identifier (URI) of the item version that is checked out
     * @param contextParentPartUri
     *            the URI of an existing part in the item version's view whose child parts should
     *            be pinned according to the pinnedMode
     */
    public CheckOutArguments(Uri itemVersionUri, Uri contextParentPartUri) {
        // Without a pinned mode, referenced parts keep their current pinned state.
        this(itemVersionUri, null, PinnedMode.UNCHANGED, contextParentPartUri);
    }

    /**
     * Arguments for a item version checkout without a branch and with {@link PinnedMode#UNCHANGED}
     * and with no context parent part.
     * 
     * @param itemVersionUri
     *            the unique resource identifier (URI) of the item version that is checked out
     */
    public CheckOutArguments(Uri itemVersionUri) {
        // Passes no context parent part to the two-argument constructor.
        this(itemVersionUri, (Uri) null);
    }

    /**
     * Returns the unique resource identifier (URI) of the item version that is checked out
     * 
     * @return the URI
     */
    public Uri getItemVersionUri() {
        return itemVersionUri;
    }

    /**
     * Returns the dimensions with values that would produce the configuration to be in the view
     * 
     * @return the variant dimensions and their values, or null if just to check out the item
     *         version
     */
    public Map<VvcDimensionResource, VvcEnumerationValueResource> getBranchDimensions() {
        // Keeps null distinct from an empty map. The returned map is a read-only view, so callers
        // cannot change the stored dimensions.
        if (branchDimensions == null) {
            return null;
        }
        return Collections.unmodifiableMap(branchDimensions);
    }

    /**
     * Returns the indicator for how referenced parts should be pinned
     * 
     * @return the pinned mode value
     */
    public PinnedMode getPinnedMode() {
        return pinnedMode;
    }

    /**
     * Get the URI of the Part internal to the view whose children should be pinned according to
     * the pinned mode
     * 
     * @return the URI or null if no context parent is in the new view
     */
    public Uri getContextParentPartUri() {
        return contextParentPartUri;
    }

    /**
     * Retrieves a human-readable string representation of this instance
     * 
     * @return a string
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Example output: CheckOutArgs(itemVersionUri=<uri>, branchDimensions=null,
        // pinnedMode=UNCHANGED, contextParentPartUri=null).
        sb.append("CheckOutArgs(itemVersionUri=").append(itemVersionUri.asUriString())
                .append(", ").append("branchDimensions=")
                .append(branchDimensions == null ? "null" : branchDimensions.toString())
                .append(", pinnedMode=").append(pinnedMode.toString()).append(
                        ", contextParentPartUri=").append(
                        contextParentPartUri == null ? "null" : contextParentPartUri
                                .asUriString()).append(")");
        return sb.toString();
    }

    private Uri itemVersionUri = null;

    private Map<VvcDimensionResource, VvcEnumerationValueResource> branchDimensions = null;

    private PinnedMode pinnedMode = null;

    private Uri contextParentPartUri = null;
};
