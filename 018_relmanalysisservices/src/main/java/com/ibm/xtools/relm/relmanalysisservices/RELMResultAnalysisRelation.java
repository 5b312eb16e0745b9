/*
 * Describes one link between two analysis elements, identified by a relation label and a predicate
 * URI. It also records which end was known when the query ran and which end was discovered. Both
 * the relation URI and toString are built from the two ends' URIs around the predicate, so source
 * and target must be non-null for those calls. isContainer always returns false.
 */
package com.ibm.xtools.relm.relmanalysisservices;

import com.ibm.xtools.impactanalysis.impact.provider.IResultAnalysisElement;
import com.ibm.xtools.impactanalysis.impact.provider.IResultAnalysisElement2;
import com.ibm.xtools.impactanalysis.impact.provider.IResultAnalysisRelation2;

public class RELMResultAnalysisRelation implements IResultAnalysisRelation2 {

	private String relationName;
	private String predicateUri;
	private IResultAnalysisElement source;
	private IResultAnalysisElement target;
	private IResultAnalysisElement knownResource;
	private IResultAnalysisElement unknownResource;
	/**
	 * The inter flag is set only through the constructor and reported by isInter.
	 */
	boolean inter; 

	public RELMResultAnalysisRelation(String relationName, String predicateUri,
			IResultAnalysisElement source, IResultAnalysisElement target, boolean inter, IResultAnalysisElement knownResource, IResultAnalysisElement unknownResource) {
		super();
		this.relationName = relationName;
		this.predicateUri = predicateUri;
		this.source = source;
		this.target = target;
		this.knownResource = knownResource;
		this.unknownResource = unknownResource;
		this.inter = inter;
	}

	public String getRelationName() {
		return relationName;
	}

	public String getRelationType() {
		return predicateUri;
	}

	public String getRelationURI() {
		// For example, source "a", predicate "p" and target "b" give "a_p_b".
		return source.getURI() + "_" + predicateUri + "_" + target.getURI();
	}

	public IResultAnalysisElement getSource() {
		return source;
	}

	public IResultAnalysisElement getTarget() {
		return target;
	}

	public boolean isContainer() {
		return false;
	}

	public boolean isInter() {
		return inter;
	}

	@Override
	public String toString(){
		return source.getURI() + " " + predicateUri + " " + target.getURI();
	}

	@Override
	public IResultAnalysisElement2 getKnownResource() {
		// The cast needs the stored element to implement IResultAnalysisElement2, otherwise a
		// ClassCastException is thrown; a null value passes through unchanged.
		return (IResultAnalysisElement2) knownResource;
	}

	@Override
	public IResultAnalysisElement2 getUnKnownResource() {
		return (IResultAnalysisElement2) unknownResource;
	}

}
