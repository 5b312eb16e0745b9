/*
 * Validates the arguments of an update view action: a required resource, an optional item version
 * and a pinned setting that defaults to PinMode.UNPINNED. Its execute step does nothing with them.
 */
package com.ibm.relm.productdefapi.service.test;

import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PinMode;

import java.io.PrintStream;

public class PdTestUpdateViewAction
extends PdTestAction
{
  @Override
  void validate(PdTestActionArguments actionArgs)
    throws PdTestException, ModelUtils.BadStatementException
  {
    actionArgs.validateArgument(PdTestRdfConstants.ARG_RESOURCE, true);
    actionArgs.validateArgument(PdTestRdfConstants.ARG_ITEM_VERSION, false);
    // The pinned value is read only for its check and then discarded.
    actionArgs.getPinned(PinMode.UNPINNED);
  }

  @Override
  void execute(PdTestActionArguments actionArgs, PrintStream resultsStream)
    throws PdTestException, ModelUtils.BadStatementException
  {

  }
}
