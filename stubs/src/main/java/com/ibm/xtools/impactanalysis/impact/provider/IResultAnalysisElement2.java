// Stand-in for the impact analysis engine's result element, second form.
package com.ibm.xtools.impactanalysis.impact.provider;

public interface IResultAnalysisElement2 extends IResultAnalysisElement {
}
