/*
 * Holds a finished search's output: the hits, a per-ArtifactType summary map, and the RQM server
 * strings found. The constructor wraps each collection read-only, so changes through the getters
 * throw UnsupportedOperationException.
 */
package com.ibm.relm.ple.service.search;

import com.ibm.relm.ple.service.ArtifactType;
import com.ibm.relm.util.New;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

class SearchResults {
  private final List<HitProperties> hits;
  private final Map<ArtifactType, ArtifactTypeSummary> foundArtifactTypesToInfos;
  private final Set<String> rqmServers;

  public SearchResults(List<HitProperties> hits, Map<ArtifactType, ArtifactTypeSummary> foundArtifactTypesToInfos,
      Set<String> rqmServersInResults) {

    this.hits = Collections.unmodifiableList(New.arrayList(hits));
    this.foundArtifactTypesToInfos =
        Collections.unmodifiableMap(New.hashMap(foundArtifactTypesToInfos));
    this.rqmServers = Collections.unmodifiableSet(New.hashSet(rqmServersInResults));
  }

  /**
   * Used when no RQM servers apply. It passes an empty set, so getRqmServers never returns null
   * here.
   */
  public SearchResults(List<HitProperties> hits, Map<ArtifactType, ArtifactTypeSummary> foundArtifactTypesToInfos) {
    this(hits, foundArtifactTypesToInfos, Collections.<String>emptySet());
  }

  public List<HitProperties> getHitProperties() {
    return hits;
  }

  public Map<ArtifactType, ArtifactTypeSummary> getFoundArtifactTypesToSummaries() {
    return foundArtifactTypesToInfos;
  }

  public Set<String> getRqmServers() {
    return rqmServers;
  }
}
