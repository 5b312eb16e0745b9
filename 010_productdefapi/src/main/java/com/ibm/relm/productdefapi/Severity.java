package com.ibm.relm.productdefapi;

/**
 * The severity of a ValidationMessage.
 */
public enum Severity {

    /**
     * Ordinal and compareTo follow declaration order. Reordering the constants changes
     * comparisons.
     */
    INFORMATION, WARNING, ERROR;
}
