package com.ibm.relm.ple.service.rtc;

/**
 * Contains supplementary information for the perception of an update
 */
public enum BaselineStatus {
    /**
     * The stream has varied from this baseline
     */
    VARIABILITY,
    /**
     * The variability comes from a parent stream
     */
    PARENT_VARIABILITY,
    /**
     * Baseline was pinned
     */
    PINNED,
    /**
     * Baseline was pinned further up the line
     */
    PARENT_PINNED
}
