/*
 * Holds one page of feed results: the URIs found and the next page's URL.
 */
package com.ibm.relm.ple.service.rqm;

import java.util.List;

class FeedResults {
    public final List<String> uris;
    public final String nextPageUrl;

    public FeedResults(List<String> uris, String nextPage) {
        this.uris = uris;
        this.nextPageUrl = nextPage;
    }
}
