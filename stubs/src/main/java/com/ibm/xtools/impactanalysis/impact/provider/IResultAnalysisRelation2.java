// Stand-in for the impact analysis engine's result relation, second form: names which end was already known.
package com.ibm.xtools.impactanalysis.impact.provider;

public interface IResultAnalysisRelation2 extends IResultAnalysisRelation {

	IResultAnalysisElement2 getKnownResource();

	IResultAnalysisElement2 getUnKnownResource();
}
