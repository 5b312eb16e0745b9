/*
 * Runs a caller-supplied SPARQL query through LqeSparqlService and turns the results into Hit
 * objects. The parameters are substituted into the query text first, and the expanded query runs
 * as a REGULAR query. extractHits then walks every row and every result variable, making one Hit
 * per URI-valued binding. Scores fall in encounter order, and depth is each URI's position among
 * the row's URI columns.
 */
package com.ibm.relm.ple.service.search;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.lqe.LqeSparqlService;
import com.ibm.relm.util.New;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QuerySearchStrategy implements ArtifactPickerSearchStrategy {

  private final String sparql;
  /**
   * Wrapped read-only at construction. A null map stays null and is handed as is to
   * replaceQueryParameters.
   */
  private Map<String, Object> parameterValues;

  public QuerySearchStrategy(String sparql, Map<String, Object> parameterValues) {
    this.sparql = sparql;
    this.parameterValues =
        (parameterValues == null) ? null : Collections.unmodifiableMap(New.hashMap(parameterValues));
  }

  /**
   * A JfsException from expanding or running the query becomes an ERROR MessageBoxException
   * carrying the exception's text.
   */
  @Override
  public List<Hit> fetchHits(LqeSparqlService lqe) {
    try {
      final String expandedSparql = LqeSparqlService.replaceQueryParameters(sparql, parameterValues);
      final ResultSet results = lqe.executeQuery(LqeSparqlService.QueryType.REGULAR, expandedSparql);
      return extractHits(results);
    } catch (JfsException e) {
      throw new MessageBoxException(MessageBoxException.Type.ERROR, e.toString(), e);
    }
  }

  /**
   * The score starts at 100000 and drops by one per added hit, so earlier hits rank higher. Depth
   * restarts at -1 for each row and rises only on bound, non-blank resources. For example, row one
   * (?a=<x>, ?b=<y>) gives x at depth 0 with score 100000 and y at depth 1 with 99999. Row two
   * (?a=<x>, ?b=<z>) skips the repeated x without using a score, then adds z at depth 1 with
   * 99998.
   */
  private static List<Hit> extractHits(ResultSet resultSet) {
    List<Hit> hits = New.arrayList(50);

    int currentScore = 100000;
    Set<String> seenUris = New.hashSet();
    while (resultSet.hasNext()) {
      QuerySolution solution = resultSet.next();
      int depth = -1;
      for (String varName : resultSet.getResultVars()) {
        RDFNode valueNode = solution.get(varName);
        if (valueNode == null) {
          continue; // OPTIONAL clause that found no match
        }
        if (!valueNode.isResource() || valueNode.isAnon()) {
          continue;
        }

        depth++;

        String subjectOrGraph = valueNode.asResource().getURI();
        if (seenUris.contains(subjectOrGraph) && (depth == 0)) {
          // Skip this as a duplicate, but still add subsequent results for different depths.
          continue;
        }
        seenUris.add(subjectOrGraph);

        // The uri is used as both subject and graph.
        hits.add(new Hit(subjectOrGraph, subjectOrGraph, currentScore--, depth));
      }
    }
    return hits;
  }

  /**
   * Returns false, so extractHits' repeats at depths above zero are not asked to be removed.
   */
  @Override
  public boolean wantsRemoveDuplicates() {
    return false;
  }
}
