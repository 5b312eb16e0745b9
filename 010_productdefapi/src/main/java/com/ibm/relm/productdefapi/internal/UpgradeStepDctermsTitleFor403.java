package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.query.results.QueryResult;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Converts dcterms:title stored as a plain literal to xml literal.<br>
 * <br>
 * Finds resources with title stored as a plain literal and upgrades them. In doing so the disableAudit() method is called
 * which allows the fields modifiedBy and modifiedDate to be updated. So, the resources creator and contributor will be set
 * at the same time, along with the resources modified date.
 * 
 */
class UpgradeStepDctermsTitleFor403 extends AbstractUpgradeStep
{

  // variable used to search for the resource URI
  private static final String resourceVariable = "resource";

  // the rdf types to search for resources
  private static final List<Uri> pdResourceTypes = Arrays.asList(RdfConstants.PD_RDF_TYPE_ITEM, RdfConstants.PD_RDF_TYPE_ITEM_VERSION,
    RdfConstants.PD_RDF_TYPE_PART, RdfConstants.PD_RDF_TYPE_VIEW, RdfConstants.PD_RDF_TYPE_ITEM_VERSION,
    RdfConstants.PD_EXT_RDF_TYPE_NAMED_COLLECTION, RdfConstants.PD_EXT_RDF_TYPE_SNAPSHOT);

  /**
   * constructor
   */
  UpgradeStepDctermsTitleFor403()
  {
    super("Upgrade dcterms:title to XMLLiteral for 4.0.3");
  }

  /**
   * @see com.ibm.relm.productdefapi.internal.AbstractUpgradeStep#performUpgrade()
   */
  @Override
  public void performUpgrade() throws ProductDefinitionException
  {
    // Modified resources are reported even if an upgrade throws. The exception still propagates,
    // and the resources after the failing one are not processed.
    try
    {
      // get logger
      Logger logger = UpgradeThread.getLogger();

      // get all pd resources with dcterms:title stored as a plain literal
      logger.trace("UpgradeStepDctermsTitleFor403: Querying for resources with plain literal title...");
      Set<Uri> uris = getResourcesWithPlainLiteralTitle();
      int numberOfResources = uris.size();
      logger.trace(MessageFormat.format("UpgradeStepDctermsTitleFor403: Number of resources found={0}", numberOfResources));

      // upgrade each one found
      int count = 0;
      for (Uri uri : uris)
      {
        upgradeResource(uri);
        count++;
        logger.trace(MessageFormat.format("UpgradeStepDctermsTitleFor403: Updated {0}/{1}", count, numberOfResources));
      }
    }
    finally
    {
      // report resources modified
      reportResourcesModified();
    }

  } // performUpgrade

  /**
   * get all resources with dcterms:title stored as a plain literal title.
   * 
   * @return URI set of resources to be upgraded
   * @throws ProductDefinitionException
   */
  private Set<Uri> getResourcesWithPlainLiteralTitle() throws ProductDefinitionException
  {
    // start the api operation - vvc is not needed/used for this
    ProductDefinitionUtils.startApiOperationWithoutVvc(ProductDefinitionUtils.getAdminHttpClient(),
      "UpgradeStepDctermsTitleFor403.getResourcesWithPlainLiteralTitle", null);
    // Finalize runs even if the query or result parsing throws, so the operation started above is
    // always closed.
    try
    {
      // construct arguments for query
      Map<String, Object> queryArguments = new HashMap<String, Object>();
      // The whole type list goes in under the single "type" key. Adding a type to pdResourceTypes
      // widens the search with no change here.
      queryArguments.put("type", pdResourceTypes);
      // The variable name is used both to build the query and to read each binding back below, so
      // the two must stay identical.
      queryArguments.put(resourceVariable, new SparqlVariable(resourceVariable));

      // get the resources with plain literal titles
      List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(SparqlQuery.DCTERMS_TITLE_PLAIN_LITERAL,
        queryArguments);

      // process the query results to create a set of resource URIs that need to be upgraded
      Set<Uri> uris = new HashSet<Uri>();
      // Rows naming the same resource collapse into one set entry, so each resource is upgraded at
      // most once.
      for (QueryResult queryResult : queryResults)
      {
        // get the resource URI
        uris.add(new Uri(queryResult.getBindings().get(resourceVariable).getValue()));
      }

      // return the set of resource URIs
      return uris;
    }
    finally
    {
      // finalize, which closes http connections, etc
      ProductDefinitionUtils.finalizeApiOperation();
    }
  } // getResourcesWithPlainLiteralTitle

  /**
   * upgrade this particular resource
   * 
   * @param resourceUri
   * @throws ProductDefinitionException
   */
  private void upgradeResource(final Uri resourceUri) throws ProductDefinitionException
  {
    // Each resource gets its own action, so a resource is saved or fails on its own.
    UpgradeAction upgradeAction = new UpgradeAction(this, "upgrade resource " + resourceUri)
    {
      /**
       * @see com.ibm.relm.productdefapi.internal.UpgradeAction#getResourceRequests()
       */
      @Override
      List<? extends AbstractResourceRequest> getResourceRequests() throws ProductDefinitionException
      {
        // get the resource
        AbstractPdRdfResource resource = ResourceUtils.getResource(resourceUri, AbstractPdRdfResource.class);

        // disable audit - using the fields modifiedBy and modifiedDate is necessary for this upgrade
        resource.disableAudit();

        // make sure to check all upgrades and not short-circuit
        boolean changed = false;

        // update the title, if needed
        if (resource.upgradeTitleFor403())
          changed = true;

        // update the creator, contributor, and modified properties for the resource
        if (resource.upgradeCreatorContributorModifiedFor403())
          changed = true;

        // update the identifier for the resource
        if (resource.setIdentifier())
          changed = true;

        // One update request carries the title, creator/contributor/modified and identifier
        // changes together. A resource needing any of them is written once.
        if (changed)
          // if anything has changed then we need to save the resource
          return Collections.singletonList(new UpdateResourceRequest(resource));

        // nothing has changed so no save needed
        return Collections.emptyList();

      } // getResourceRequests
    };

    // execute the upgrade action
    upgradeAction.execute();

  } // upgradeResource

} // UpgradeStepDctermsTitleFor403
