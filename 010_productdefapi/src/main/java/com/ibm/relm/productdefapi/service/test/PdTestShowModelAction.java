/*
 * Prints a model saved under a name by an earlier action, using the model name argument to look it
 * up in the owning test. The model is serialized through an RdfJsonEntity and its text is written
 * after a header that names it.
 */
package com.ibm.relm.productdefapi.service.test;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.team.jfs.app.resource.entity.RdfJsonEntity;

import java.io.IOException;
import java.io.PrintStream;

import org.apache.http.util.EntityUtils;

public class PdTestShowModelAction
extends PdTestAction
{
  @Override
  void validate(PdTestActionArguments actionArgs)
          throws PdTestException, ModelUtils.BadStatementException
  {
    // Make sure we have a model name argument
    actionArgs.getModelName(true);
  }
  
  @Override
  void execute(PdTestActionArguments actionArgs, PrintStream resultsStream)
          throws PdTestException, ModelUtils.BadStatementException
  {
    String modelName = actionArgs.getModelName(true);
    // A null result means no earlier action stored a model under this name, which is reported as a
    // test failure.
    Model model = getPdTest().getModelForName(modelName);
    
    if (model == null)
    {
      throw new PdTestException("No model for name \"" + modelName +
              "\" has been defined by a previous action.");
    }

    resultsStream.println("\nModel \"" + modelName + "\":");

    try
    {
      // The entity is built with the RDF/XML content type, and EntityUtils.toString then reads its
      // content back as a string.
      RdfJsonEntity entity = new RdfJsonEntity(model, "", "application/rdf+xml", null);

      resultsStream.println(EntityUtils.toString(entity));
    }
    catch (IOException e)
    {
      throw new PdTestException(e);
    }
  }
}
