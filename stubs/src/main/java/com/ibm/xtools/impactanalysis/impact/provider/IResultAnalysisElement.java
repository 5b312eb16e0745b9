// Stand-in for the impact analysis engine's result element: an artifact found by an analysis.
package com.ibm.xtools.impactanalysis.impact.provider;

public interface IResultAnalysisElement {

	String getURI();

	String getName();

	String getTool();

	String getType();
}
