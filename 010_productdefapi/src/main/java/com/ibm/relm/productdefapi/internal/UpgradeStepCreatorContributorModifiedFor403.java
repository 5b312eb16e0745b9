package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Upgrade step that revisits every item, item version and view and rewrites their creator,
 * contributor and modified properties. A resource is saved only when its properties actually
 * changed.
 */
public class UpgradeStepCreatorContributorModifiedFor403 extends AbstractUpgradeStep
{
  private static final List<Uri> rdfTypes = Arrays.asList(RdfConstants.PD_RDF_TYPE_ITEM, RdfConstants.PD_RDF_TYPE_ITEM_VERSION,
    RdfConstants.PD_RDF_TYPE_VIEW);

  /**
   * constructor
   */
  UpgradeStepCreatorContributorModifiedFor403()
  {
    super("Upgrade creator, contributor, and modified for 4.0.3", false);
  }

  /**
   * @see com.ibm.relm.productdefapi.internal.AbstractUpgradeStep#performUpgrade()
   */
  @Override
  void performUpgrade() throws ProductDefinitionException
  {
    Logger logger = UpgradeThread.getLogger();

    // Modified resources are reported even when an upgrade throws. The exception still propagates,
    // and the remaining resources and types are skipped.
    try
    {
      // query resources of the specified types, and upgrade each one
      for (Uri rdfType : rdfTypes)
      {
        logger.trace(MessageFormat.format("UpgradeStepCreatorContributorModifiedFor403: Querying for resources of type {0}...", rdfType));
        Set<Uri> uris = queryResourcesOfSpecifiedType(rdfType);
        int numberOfResources = uris.size();
        logger.trace(MessageFormat.format("UpgradeStepCreatorContributorModifiedFor403: Number of resources found={0}", numberOfResources));

        int count = 0;
        for (Uri uri : uris)
        {
          upgradeResource(uri);
          count++;
          logger.trace(MessageFormat.format("UpgradeStepCreatorContributorModifiedFor403: Updated {0}/{1}", count, numberOfResources));
        }
      }
    }
    finally
    {
      // report resources modified
      reportResourcesModified();
    }

  } // performUpgrade

  /**
   * query for all resources of the given rdf type
   * 
   * @return
   * @throws ProductDefinitionException
   */
  private Set<Uri> queryResourcesOfSpecifiedType(Uri rdfType) throws ProductDefinitionException
  {
    // start the api operation - vvc is not needed/used for this
    ProductDefinitionUtils.startApiOperationWithoutVvc(ProductDefinitionUtils.getAdminHttpClient(),
      "UpgradeStepCreatorContributorModifiedFor403.queryResourcesOfSpecifiedType", new ApiArguments("rdfType", rdfType));
    // The operation started above must be finalized on every path, including a failed query, so
    // finalize sits in finally.
    try
    {
      return QueryUtils.queryResourcesOfSpecifiedType(rdfType);
    }
    finally
    {
      // finalize, which closes http connections, etc
      ProductDefinitionUtils.finalizeApiOperation();
    }
  } // queryResourcesOfSpecifiedType

  /**
   * upgrade this particular resource
   * 
   * @param resourceUri
   * @throws ProductDefinitionException
   */
  private void upgradeResource(final Uri resourceUri) throws ProductDefinitionException
  {
    // The resource is loaded inside getResourceRequests, so the upgrade works on its state when
    // the action executes, not when the query ran.
    UpgradeAction upgradeAction = new UpgradeAction(this, "Upgrade resource " + resourceUri)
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

        // update the creator, contributor, and modified properties for the resource
        boolean changed = resource.upgradeCreatorContributorModifiedFor403();
        // An empty request list lets the action finish without writing anything for an unchanged
        // resource.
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

} // UpgradeStepCreatorContributorModifiedFor403
