// Stand-in for the impact analysis engine's result element, second form: with all the types of the element.
package com.ibm.xtools.impactanalysis.impact.provider;

import java.util.List;

public interface IResultAnalysisElement2 extends IResultAnalysisElement {

	List<String> getTypes();
}
