/*
 * Sets the product definition API's current user to the URI given in the action's user argument.
 * validate only checks that the argument is present, and execute reads it again and passes it to
 * ProductDefinitionUtils.setCurrentUser.
 */
package com.ibm.relm.productdefapi.service.test;

import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;

import java.io.PrintStream;

public class PdTestSetCurrentUserAction
extends PdTestAction
{
  @Override
  void validate(PdTestActionArguments actionArgs)
  throws PdTestException, ModelUtils.BadStatementException
  {
    actionArgs.getUser(true);
  }

  @Override
  void execute(PdTestActionArguments actionArgs, PrintStream resultsStream)
    throws PdTestException, ModelUtils.BadStatementException
  {
    Uri userId = actionArgs.getUser(true);
    
    ProductDefinitionUtils.setCurrentUser(userId);
  }
}
