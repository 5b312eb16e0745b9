/*
 * Pairs a search result's resource version with text on why it matched; both are set once in the
 * constructor and only read back.
 */
package com.ibm.relm.ple.service.helper.search;

import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;

/**
 * <p>
 * A lightweight immutable object consisting of a search hit.
 */
public class SearchHit {

    /**
     * Built by SearchSummarizer.summarize, which leaves it empty when no property name or value
     * matched a search keyword.
     */
    private final String matchSummary;

    private final AbstractVersionedResource resourceVersion;

    public SearchHit(AbstractVersionedResource resourceVersion, String matchSummary) {
        this.resourceVersion = resourceVersion;
        this.matchSummary = matchSummary;
    }

    public String getMatchSummary() {
        return matchSummary;
    }

    public AbstractVersionedResource getResourceVersion() {
        return resourceVersion;
    }

}
