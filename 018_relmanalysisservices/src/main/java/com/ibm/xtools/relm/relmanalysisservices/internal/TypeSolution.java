package com.ibm.xtools.relm.relmanalysisservices.internal;

import com.hp.hpl.jena.query.QuerySolution;

/**
 * A wrapper for a query solution holding a type URI and its label.
 */
public class TypeSolution extends AbstractSolution {

	/**
	 * These must match the "type" and "label" variables selected by typesFoundInDomainQuery and
	 * predicatesFoundInDomainQuery.
	 */
	public static final String VAR_TYPE_LABEL = "label";

	public static final String VAR_TYPE_URI = "type";

	public TypeSolution(QuerySolution soln) {
		super(soln);	
	}
	
	public String typeUri() {
		return getQueryNodeAsString(soln.get(VAR_TYPE_URI), false);
	}

	public String typeLabel() {
		return getQueryNodeAsString(soln.get(VAR_TYPE_LABEL), false);
	}
		
}
