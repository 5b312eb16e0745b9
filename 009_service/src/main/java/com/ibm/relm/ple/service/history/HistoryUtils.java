/*
 * Declares the history filter choices: every version, or baselines only.
 */
package com.ibm.relm.ple.service.history;

public interface HistoryUtils {

    public enum HistoryFilter {
        ALL,
        BASELINES_ONLY
    }
}
