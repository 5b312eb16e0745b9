package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ItemResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.query.results.QueryResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The upgrade step which is performed on items with unused branches for the 4.0.4 product definition upgrade.
 * 
 */
class UpgradeStepPruneUnusedBranchesFor404 extends AbstractUpgradeStep
{

  /**
   * The same name builds the SPARQL variable and reads each binding back, so the two uses must
   * match.
   */
  private static final String ITEM_VARIABLE = "item";

  /**
   * A constructor.
   */
  UpgradeStepPruneUnusedBranchesFor404()
  {
    super("Prune unused branches for 4.0.4");

  } // UpgradeStepPruneUnusedBranchesFor404

  /**
   * @see com.ibm.relm.productdefapi.internal.AbstractUpgradeStep#performUpgrade()
   */
  @Override
  void performUpgrade() throws ProductDefinitionException
  {
    //
    // Get the items with unused branches.
    //
    for (Uri itemUri : queryItemsWithUnusedBranches())
    {
      //
      // Process each item to delete unused branches.
      //
      processItem(itemUri);
    }

    // This is reached only if every item was processed. An exception from processItem propagates
    // before the report.
    reportResourcesModified();

  } // performUpgrade

  /**
   * Make a query to get a set of URIs for the items with existing unused branches.
   * 
   * @return A set of URIs for the items with existing unused branches.
   * @throws ProductDefinitionException
   */
  private Set<Uri> queryItemsWithUnusedBranches() throws ProductDefinitionException
  {
    //
    // Start the api operation - vvc is not needed/used for this
    //
    ProductDefinitionUtils.startApiOperationWithoutVvc(ProductDefinitionUtils.getAdminHttpClient(),
      "UpgradeStepDctermsTitleFor403.getResourcesWithPlainLiteralTitle", null);

    // Finalize runs even if the query throws, so the operation started above is always closed.
    try
    {
      /**
       * Build an arguments map.
       */
      Map<String, Object> queryArguments = new HashMap<String, Object>();
      queryArguments.put(ITEM_VARIABLE, new SparqlVariable(ITEM_VARIABLE));

      /**
       * Get the items with unused branches.
       */
      List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(SparqlQuery.ITEMS_WITH_UNUSED_BRANCHES,
        queryArguments);

      /**
       * Process the query results to create a set of item URIs that need to be processed.
       */
      Set<Uri> uris = new HashSet<Uri>();
      // Rows for the same item collapse into one set entry, so each item is pruned once.
      for (QueryResult queryResult : queryResults)
      {
        uris.add(new Uri(queryResult.getBindings().get(ITEM_VARIABLE).getValue()));
      }

      return uris;
    }
    finally
    {
      // finalize, which closes http connections, etc
      ProductDefinitionUtils.finalizeApiOperation();
    }

  } // queryItemsWithUnusedBranches

  /**
   * Process the item so unused branches are deleted.
   * 
   * @param itemUri The URI of an item.
   * @throws ProductDefinitionException
   */
  private void processItem(final Uri itemUri) throws ProductDefinitionException
  {
    // Each item gets its own action, so a failure affects only that item's update.
    UpgradeAction upgradeAction = new UpgradeAction(this, "upgrade resource " + itemUri)
    {
      /**
       * @see com.ibm.relm.productdefapi.internal.UpgradeAction#getResourceRequests()
       */
      @Override
      List<? extends AbstractResourceRequest> getResourceRequests() throws ProductDefinitionException
      {
        /**
         * Load the item. Delete all the unused branches and return the resource request which contains all changes.
         */
        InternalItemResource item = ResourceUtils.getResource(itemUri, ItemResource.class);
        // An update request is always returned, even if pruning removed nothing. Audit and TRS are
        // disabled on the item before the request is built.
        item.pruneUnusedBranches();
        item.disableAudit();
        item.disableTrs();
        return Collections.singletonList(new UpdateResourceRequest(item));

      } // getResourceRequests
    };

    upgradeAction.execute();

  } // processItem

} // UpgradeStepPruneUnusedBranchesFor404
