/*
 * Prints the report of every API statistics accumulator held by the owning test, after a blank
 * line. The action takes no arguments.
 */
package com.ibm.relm.productdefapi.service.test;

import com.ibm.relm.productdefapi.ModelUtils;

import java.io.PrintStream;
import java.util.Map;

class PdTestShowAccumulatedApiTimeAction
extends PdTestAction
{
  @Override
  void validate(PdTestActionArguments actionArgs)
      throws PdTestException, ModelUtils.BadStatementException
  {
    // No arguments to validate
  }

  @Override
  void execute(PdTestActionArguments actionArgs, PrintStream resultsStream)
      throws PdTestException, ModelUtils.BadStatementException
  {
    // The accumulators are shared state of the test run, filled by earlier actions through
    // getPdTest().
    Map<String,ApiStatisticsAccumulator> accumulators =
          getPdTest().getApiStatisticsAccumulators();
    
    resultsStream.println();
    
    // Reports come out in the iteration order of the map's values, and each is printed without an
    // extra line break.
    for (ApiStatisticsAccumulator accumulator : accumulators.values())
    {
      resultsStream.print( accumulator.getReport() );
    }
  }
}
