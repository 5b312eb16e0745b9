/*
 * Each constant loads its SPARQL text once, when the enum is initialized, from a .rq resource in
 * this package. query() returns that text unchanged. formatQuery fills its String.format
 * placeholders.
 */
package com.ibm.relm.ple.service.search;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;

import org.apache.commons.io.IOUtils;

enum Sparql {
  PROPERTIES_FOR_SUBJECT_GRAPH_PAIRS_X_405,
  PROPERTIES_FOR_SUBJECT_GRAPH_PAIRS_X,
  FULLTEXT_SEARCH,
  GET_DCTERMS_TITLES,
  GET_FOAF_NAMES;

  private final String sparql;

  /**
   * FULLTEXT_SEARCH, for example, reads "fulltext_search.rq". A missing file throws AssertionError
   * and stops the enum from loading.
   */
  Sparql() {
    final String filename = name().toLowerCase() + ".rq";
    this.sparql = loadSparqlString(filename);
  }

  public String query() {
    return this.sparql;
  }

  /**
   * Uses String.format, so a literal percent sign in the .rq text must be written as %%.
   */
  public String formatQuery(String... args) {
    return String.format(sparql, args);
  }

  static String loadSparqlString(String filename) {
    final InputStream in = Sparql.class.getResourceAsStream(filename);
    if (in == null) {
      throw new AssertionError("No .rq file named " + filename + " in the Sparql enum package. File name must match this enum name.");
    }
    // The file is decoded as UTF-8, and any read failure becomes an AssertionError. The stream is
    // closed in every case.
    try {
      return IOUtils.toString(new InputStreamReader(in, "UTF-8"));
    } catch (Exception e) {
      throw new AssertionError(e);
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  /**
   * @return The rows of a Sparql VALUES block, one "(&lt;uri&gt;)" line per uri.
   */
  public static String valuesFragForUris(Collection<? extends String> uris) {
    // For ["a","b"] this gives "(<a>)\n(<b>)\n", and an empty collection gives "". The URIs are
    // inserted without escaping.
    final StringBuilder values = new StringBuilder();
    for (String uri : uris) {
      values.append("(<").append(uri).append(">)\n");
    }
    return values.toString();
  }
}
