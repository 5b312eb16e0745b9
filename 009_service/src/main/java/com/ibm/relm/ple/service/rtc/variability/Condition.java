package com.ibm.relm.ple.service.rtc.variability;

import java.util.Map;

/**
 * Represents a condition of one or more parameters.
 */
public interface Condition {
    /**
     * Returns whether the condition holds for the given variable names and values.
     */
    public boolean test(Map<String, String> variables);
}
