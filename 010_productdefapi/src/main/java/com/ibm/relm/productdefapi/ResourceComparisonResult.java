package com.ibm.relm.productdefapi;

/**
 * The results of a resource comparison
 */
public enum ResourceComparisonResult {

    /** The two resources were equal */
    EQUALS,

    /** The second resource was different from the first */
    CHANGED,
    /** The second resource was added in */
    ADDED,
    /** The second resource was removed from to arrive at the first */
    REMOVED;
}
