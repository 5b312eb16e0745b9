/*
 * Dumps every product definition resource of several RDF types to the results stream as RDF/XML.
 * Each type is queried for resource URIs, each resource is loaded through ResourceUtils, and a
 * copy of its model is written under a banner that names the URI. Any ProductDefinitionException
 * ends the dump and becomes a test failure.
 */
package com.ibm.relm.productdefapi.service.test;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.AbstractRdfResource;
import com.ibm.relm.productdefapi.internal.QueryUtils;
import com.ibm.relm.productdefapi.internal.ResourceUtils;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

class PdTestShowAllResourcesAction
extends PdTestAction
{
  /**
   * The resources are printed grouped by type, in the order of this list.
   */
  private static final List<Uri> PD_RESOURCE_TYPES =
      Arrays.asList(
        RdfConstants.PD_RDF_TYPE_ITEM,
        RdfConstants.PD_RDF_TYPE_ITEM_VERSION,
        RdfConstants.PD_RDF_TYPE_PART,
        RdfConstants.PD_EXT_RDF_TYPE_COUNTER,
        RdfConstants.PD_EXT_RDF_TYPE_ENUMERATION,
        RdfConstants.PD_EXT_RDF_TYPE_NAMED_COLLECTION,
        RdfConstants.PD_EXT_RDF_TYPE_VVC_ADMIN
      );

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
    try
    {
      for (Uri rdfType : PD_RESOURCE_TYPES)
      {
        for (Uri uri : QueryUtils.queryResourcesOfSpecifiedType(rdfType))
        {
          // Each resource is fetched through the generic AbstractRdfResource type, so one code
          // path serves all the listed types.
          AbstractRdfResource resource =
            ResourceUtils.getResource(uri, AbstractRdfResource.class);
          
          resultsStream.println(
                "\n======================================================================");
          resultsStream.println("Resource " + uri.asUriString());
          resultsStream.println(
                "----------------------------------------------------------------------");
          
          // The resource's model is copied before it is written, so writing works on the copy and
          // not on the resource's own model.
          Model model = resource.getCopyOfModel();
          RDFWriter writer = model.getWriter("RDF/XML");
          // allowBadURIs lets the Jena writer output URIs it would otherwise reject instead of
          // failing the dump.
          writer.setProperty("allowBadURIs", Boolean.TRUE);
          // An empty base URI is passed, so the output does not depend on any base.
          writer.write(model, resultsStream, "");
        }
      }
    }
    catch (ProductDefinitionException e)
    {
      throw new PdTestException(e);
    }
  }
}
