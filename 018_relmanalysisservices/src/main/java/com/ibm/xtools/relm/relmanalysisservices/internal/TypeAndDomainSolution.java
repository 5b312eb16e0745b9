package com.ibm.xtools.relm.relmanalysisservices.internal;

import com.hp.hpl.jena.query.QuerySolution;
import com.ibm.xtools.impactanalysis.impact.provider.ITypeTreeResult;

/**
 * A wrapper for a query solution of the type tree query.
 */
public class TypeAndDomainSolution extends AbstractSolution implements ITypeTreeResult {

	/**
	 * These names must match the variables selected by SparqlQueries.getComputeTypeTreeQuery.
	 */
	public static final String ARTIFACT_URI = "artifactUri";

	public static final String TYPE_URI = "typeUri";
	
	public static final String TYPE_LABEL = "typeLabel";

	private final RELMServicesHelper helper;

	/**
	 * This class is very closely dependent on the query from which it wraps a
	 * query solution. If you modify one without the other, you break this
	 * adapter.
	 * 
	 * @param soln
	 * @param helper
	 */
	public TypeAndDomainSolution(QuerySolution soln, RELMServicesHelper helper) {
		super(soln);
		this.helper = helper;
	}

	
	@Override
	public String getDomainUri() {
		// A fixed domain URI, the same one ResourceSolution.domainUri returns.
		return "http://ibm.com/relm/static/domain";
	}

	@Override
	public String getDomainLabel() {
		return RELMCommonDomainConstants.getDomainLabel();
	}

	
	@Override
	public String getTypeLabel() {
		// A missing or blank label falls back to createNameFromUri, so the result is at most 30
		// characters.
		String label = getQueryNodeAsString(TYPE_LABEL);
		if ( label == null || label.trim().length() == 0  ) {
			return RELMServicesHelper.createNameFromUri(getTypeUri());		
		}
		return label.trim();
	}

	@Override
	public String getTypeUri() {
		return getQueryNodeAsString(TYPE_URI);
	}


	@Override
	public String getArtifactUri() {
		return getQueryNodeAsString(ARTIFACT_URI);
	}
}
