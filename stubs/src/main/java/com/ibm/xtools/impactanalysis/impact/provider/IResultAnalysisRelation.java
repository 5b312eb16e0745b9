// Stand-in for the impact analysis engine's result relation: a link between two result elements.
package com.ibm.xtools.impactanalysis.impact.provider;

public interface IResultAnalysisRelation {

	String getRelationName();

	String getRelationURI();

	IResultAnalysisElement getSource();

	IResultAnalysisElement getTarget();

	boolean isInter();
}
