/*
 * Reads a predicate's full URI from the "type" variable and its label from "label" in one SPARQL
 * result row; each is null when unbound.
 */
package com.ibm.xtools.relm.relmanalysisservices.internal;

import com.hp.hpl.jena.query.QuerySolution;

public class PredicateSolution extends AbstractSolution {

	public static final String VAR_PREDICATE_LABEL = "label";
	public static final String VAR_PREDICATE_URI = "type";

	public PredicateSolution(QuerySolution soln) {
		super(soln);
	}

	public String predicateUri() {
		return getQueryNodeAsString(this.soln.get(VAR_PREDICATE_URI), false);
	}

	public String predicateLabel() {
		return getQueryNodeAsString(this.soln.get(VAR_PREDICATE_LABEL), false);
	}
}
