package com.ibm.relm.productdefapi;

/**
 * When adding or updating a part in a ItemVersion or branch, a boolean pinned mode may be provided,
 * with indeterminate values represented by this enum
 */
public enum PinnedMode {
    /** The intended mode is pinned */
    PINNED,
    /** The intended mode is unpinned */
    UNPINNED,
    /** The intended mode is pinned if not tip version */
    PINNED_IF_NOT_TIP_VERSION,
    /** The pinned mode should not be changed from its current state */
    UNCHANGED;
}
