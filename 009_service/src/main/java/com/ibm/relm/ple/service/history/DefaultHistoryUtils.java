/*
 * Lazily creates one shared instance of a history-utilities implementation that has no members of
 * its own.
 */
package com.ibm.relm.ple.service.history;

public class DefaultHistoryUtils implements HistoryUtils {
    private DefaultHistoryUtils() {}

    public static DefaultHistoryUtils getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new DefaultHistoryUtils();
        return instance;
    }

    private static DefaultHistoryUtils instance;
}
