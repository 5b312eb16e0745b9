// Stand-in for the impact analysis engine's tool: an application whose artifacts take part in an analysis.
package com.ibm.xtools.impactanalysis.impact.provider;

public interface IResultAnalysisTool {

	String getURI();

	String getName();
}
