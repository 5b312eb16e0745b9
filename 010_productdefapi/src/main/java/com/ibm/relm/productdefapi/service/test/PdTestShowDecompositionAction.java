/*
 * Requires a resource argument during validation, passing true to validateArgument, and its
 * execute step writes nothing to the results stream.
 */
package com.ibm.relm.productdefapi.service.test;

import com.ibm.relm.productdefapi.ModelUtils;

import java.io.PrintStream;

public class PdTestShowDecompositionAction
extends PdTestAction
{
  @Override
  void validate(PdTestActionArguments actionArgs)
    throws PdTestException, ModelUtils.BadStatementException
  {
    actionArgs.validateArgument(PdTestRdfConstants.ARG_RESOURCE, true);
  }

  @Override
  void execute(PdTestActionArguments actionArgs, PrintStream resultsStream)
    throws PdTestException, ModelUtils.BadStatementException
  {
    
  }
}
