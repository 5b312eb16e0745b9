package com.ibm.relm.ple.service.search;

import com.hp.hpl.jena.query.QuerySolution;
import com.ibm.relm.ple.service.ArtifactType;

/**
 * Implementations build one HitProperties for each search hit. The uri, title, type, draft and
 * historical values are supplied alongside the raw query solution.
 */
interface HitFormatter {

    /**
     * Format the input into a {@link HitProperties} instance.
     * 
     * @param  uri - uri for the resource
     * @param  title - title for the resource
     * @param  type - Type of the ArtifactType
     * @param  draft - true if the hit is for a draft version, otherwise false
     * @param  historical - true if the hit is for a historical version, otherwise false
     * @param  solution - the query solution containing information about the hit
     * @return the HitProperties for the query results
     */
    HitProperties formatHit(String uri, String title, ArtifactType type, boolean draft, boolean historical, QuerySolution solution);

}
