/*
 * Pluggable search: fetchHits queries the SPARQL service for hits, and wantsRemoveDuplicates tells
 * callers whether to drop repeated hits.
 */
package com.ibm.relm.ple.service.search;

import com.ibm.relm.lqe.LqeSparqlService;

import java.util.List;

public interface ArtifactPickerSearchStrategy
{
    List<Hit> fetchHits(LqeSparqlService lqe);
    boolean wantsRemoveDuplicates();
}
