package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.NamedCollectionResource;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Upgrade step for named collections to support user private data.<br>
 * <br>
 * In this upgrade step each global named collection is copied, as a user private named collection of its creator, to every
 * project area the creator is a member of, and then the corresponding global named collection is deleted if all copies
 * succeeded.
 * 
 */
class UpgradeStepNamedCollectionsFor403 extends AbstractUpgradeStep
{

  /**
   * constructor
   */
  UpgradeStepNamedCollectionsFor403()
  {
    super("Upgrade named collections for 4.0.3");
  }

  /**
   * perform the upgrade for copying the named collections
   * 
   * @see com.ibm.relm.productdefapi.internal.AbstractUpgradeStep#performUpgrade()
   */
  @Override
  void performUpgrade() throws ProductDefinitionException
  {
    // Created and deleted resources are reported even if processing throws partway. The
    // collections after the failing one are not processed.
    try
    {
      Logger logger = UpgradeThread.getLogger();

      // get all the project areas and their members
      logger.trace("UpgradeStepNamedCollectionsFor403: Getting projects and members...");
      // Project membership is read once and reused for every collection. Membership changes made
      // during the run are not seen.
      Map<Uri, Set<Uri>> projectsAndMembers = getProjectsAndMembers();

      // for every global named collection found
      logger.trace("UpgradeStepNamedCollectionsFor403: Querying for global named collections...");
      Set<Uri> globalNamedCollectionUris = getGlobalNamedCollections();

      // process each global named collection
      int numberOfCollections = globalNamedCollectionUris.size();
      int count = 0;
      logger.trace(MessageFormat.format("UpgradeStepNamedCollectionsFor403: Number of collections found={0}", numberOfCollections));
      for (Uri globalNamedCollectionUri : globalNamedCollectionUris)
      {
        // process the global named collection
        processGlobalNamedCollection(globalNamedCollectionUri, projectsAndMembers);

        count++;
        logger.trace(MessageFormat.format("UpgradeStepNamedCollectionsFor403: Updated {0}/{1}", count, numberOfCollections));
      }
    }
    finally
    {
      reportResourcesCreated();
      reportResourcesDeleted();
    }

  } // performUpgrade

  /**
   * get all the project areas and their members
   * 
   * @return
   * @throws ProductDefinitionException
   */
  private Map<Uri, Set<Uri>> getProjectsAndMembers() throws ProductDefinitionException
  {
    // start the api operation - vvc is not needed/used for this
    ProductDefinitionUtils.startApiOperationWithoutVvc(ProductDefinitionUtils.getAdminHttpClient(),
      "UpgradeStepNamedCollectionsFor403.getProjectsAndMembers", null);
    try
    {
      return ProjectAreaUtils.getProjectsAndMembers(true);
    }
    finally
    {
      // finalize, which closes http connections, etc
      ProductDefinitionUtils.finalizeApiOperation();
    }

  } // getProjectsAndMembers

  /**
   * query for all global named collections
   * 
   * @return
   * @throws ProductDefinitionException
   */
  private Set<Uri> getGlobalNamedCollections() throws ProductDefinitionException
  {
    // start the api operation - vvc is not needed/used for this
    ProductDefinitionUtils.startApiOperationWithoutVvc(ProductDefinitionUtils.getAdminHttpClient(),
      "UpgradeStepNamedCollectionsFor403.getGlobalNamedCollections", null);
    try
    {
      // The second argument limits the query to the "_PUBLIC_CONTEXT" context, which this step
      // treats as global collections. The project copies it creates fall outside that context, so
      // they are not picked up again.
      return QueryUtils.queryResourcesOfSpecifiedType(RdfConstants.PD_EXT_RDF_TYPE_NAMED_COLLECTION, new Uri(
        "_PUBLIC_CONTEXT"));
    }
    finally
    {
      // finalize, which closes http connections, etc
      ProductDefinitionUtils.finalizeApiOperation();
    }
  } // getGlobalNamedCollections

  /**
   * process a single global named collection into project-specific collections
   * 
   * @param globalNamedCollectionUri
   * @param projectsAndMembers
   * @throws ProductDefinitionException
   */
  private void processGlobalNamedCollection(Uri globalNamedCollectionUri, Map<Uri, Set<Uri>> projectsAndMembers)
    throws ProductDefinitionException
  {
    // start the api operation - vvc is not needed/used for this
    ProductDefinitionUtils.startApiOperationWithoutVvc(ProductDefinitionUtils.getAdminHttpClient(),
      "UpgradeStepNamedCollectionsFor403.processGlobalNamedCollection", new ApiArguments("globalNamedCollectionUri",
        globalNamedCollectionUri));
    try
    {
      // load the global named collection
      InternalNamedCollectionResource globalNamedCollectionResource = ResourceUtils.getResource(globalNamedCollectionUri,
        NamedCollectionResource.class);

      // get the creator
      Uri user = globalNamedCollectionResource.getCreator();
      // Without a creator there is no user to copy to. The error is logged with the collection
      // URI, an empty URI and dcterms:creator as arguments, the global collection is kept, and the
      // next collection is processed.
      if (user == null)
      {
        new PdError(ErrorDefinition.RESOURCE_MISSING_REQUIRED_DATA, Arrays.asList(new String[] {globalNamedCollectionUri.asUriString(),
          Uri.EMPTY.asUriString(), RdfConstants.DCTERMS_CREATOR.asUriString()})).log();
        return;
      }

      // get the project areas this user is a member of
      Set<Uri> projectAreasForUser = ProjectAreaUtils.getProjectAreasForUser(user, projectsAndMembers);

      // do all the copies - if something goes wrong we still want to proceed but not delete the global
      // so we need to track which copies succeed and which ones fail
      boolean allCopiedSuccessfully = !projectAreasForUser.isEmpty();
      // If the creator belongs to no project area, this loop never runs. allCopiedSuccessfully
      // then stays false, and the global collection is kept.
      for (Uri projectUri : projectAreasForUser)
      {
        // create the project-specific named collection
        CreateProjectSpecificNamedCollectionAction action = new CreateProjectSpecificNamedCollectionAction(globalNamedCollectionUri,
          user, projectUri);

        // do it
        action.execute();
        // A failed copy does not stop the copies to the remaining projects. It only prevents the
        // global collection from being deleted.
        if (!action.isSuccessful())
          // track the failures
          allCopiedSuccessfully = false;
      }

      // get rid of the global collections if the copies were successful
      if (allCopiedSuccessfully)
        new DeleteGlobalNamedCollectionAction(globalNamedCollectionUri).execute();
    }
    finally
    {
      // finalize, which closes http connections, etc
      ProductDefinitionUtils.finalizeApiOperation();
    }
  } // processGlobalNamedCollection

  //
  // inner classes for convenience
  //

  /**
   * an UpgradeAction used for copying named collections to projects
   * 
   */
  private class CreateProjectSpecificNamedCollectionAction extends UpgradeAction
  {

    private Uri globalNamedCollectionUri;

    private Uri user;

    private Uri projectUri;

    /**
     * constructor.
     * 
     * @param globalNamedCollectionUri
     * @param user
     * @param projectUri
     * @throws ProductDefinitionException
     */
    CreateProjectSpecificNamedCollectionAction(Uri globalNamedCollectionUri, Uri user, Uri projectUri)
      throws ProductDefinitionException
    {
      super(UpgradeStepNamedCollectionsFor403.this, "CreateProjectSpecificNamedCollectionAction for " + globalNamedCollectionUri);

      this.globalNamedCollectionUri = globalNamedCollectionUri;
      this.user = user;
      this.projectUri = projectUri;

    } // CreateProjectSpecificNamedCollectionAction

    /**
     * @see com.ibm.relm.productdefapi.internal.UpgradeAction#getResourceRequests()
     */
    @Override
    List<? extends AbstractResourceRequest> getResourceRequests() throws ProductDefinitionException
    {
      InternalNamedCollectionResource globalNamedCollectionResource = null;

      // check to see if the global named collection resource still exists
      try
      {
        // load the global named collection
        globalNamedCollectionResource = ResourceUtils.getResource(globalNamedCollectionUri, NamedCollectionResource.class);
      }
      catch (ProductDefinitionException exception)
      {
        // A 404 is taken to mean the global collection is gone. No copy is made and the action
        // writes nothing.
        if (exception.getStatusLineForFirstInternalError().getStatusCode() == 404)
          // resource no longer exists, nothing to do
          return Collections.emptyList();

        // something else went wrong - log the exception and rethrow it
        exception.log();
        // Any other failure is logged and rethrown rather than treated as an absent collection.
        throw exception;
      }

      // get the title of the global resource
      String collectionName = globalNamedCollectionResource.getTitleString();

      // find any existing collection with same title for this user in this project
      if (NamedCollectionUtils.getNamedCollection(user, projectUri, collectionName) != null)
        // collection exists, nothing to do
        return Collections.emptyList();

      // collection with this name doesn't exist, so create it

      // copy the resource
      InternalNamedCollectionResource projectSpecificNamedCollectionResource = globalNamedCollectionResource
        .copyResource(NamedCollectionResource.class);

      // set the security context
      projectSpecificNamedCollectionResource.setSecurityContext(projectUri);

      // set resource name
      String resourceName = UserPrivateDataUtils.getResourceNameForNamedResource("collection_", user, projectUri, collectionName,
        true);
      // The name is built from the "collection_" prefix, the user, the project and the collection
      // title. An existing collection with the same title for this user and project was already
      // checked above, so a rerun creates no second copy.
      projectSpecificNamedCollectionResource.setResourceNameForCreate(resourceName);

      // disable audit
      projectSpecificNamedCollectionResource.disableAudit();

      // disable TRS
      projectSpecificNamedCollectionResource.disableTrs();

      // return the resource request
      return Collections.singletonList(new CreateResourceRequest(projectSpecificNamedCollectionResource));

    } // getResourceRequests

    /**
     * @see com.ibm.relm.productdefapi.internal.UpgradeAction#getActionLockResource()
     */
    @Override
    LockResource getActionLockResource() throws ProductDefinitionException
    {
      // The lock is on the global collection's URI, not the project. All copies of one collection,
      // and its deletion, therefore exclude each other.
      return LockUtils.grantLock(globalNamedCollectionUri);

    } // getActionLockResource

  } // CreateProjectSpecificNamedCollectionAction

  /**
   * an UpgradeAction used to delete global named collections
   * 
   */
  private class DeleteGlobalNamedCollectionAction extends UpgradeAction
  {

    private Uri globalNamedCollectionUri;

    /**
     * constructor.
     * 
     * @param globalNamedCollectionUri
     * @throws ProductDefinitionException
     */
    DeleteGlobalNamedCollectionAction(Uri globalNamedCollectionUri) throws ProductDefinitionException
    {
      super(UpgradeStepNamedCollectionsFor403.this, "DeleteGlobalNamedCollectionAction for " + globalNamedCollectionUri);

      this.globalNamedCollectionUri = globalNamedCollectionUri;

    } // DeleteGlobalNamedCollectionAction

    /**
     * @see com.ibm.relm.productdefapi.internal.UpgradeAction#getResourceRequests()
     */
    @Override
    List<? extends AbstractResourceRequest> getResourceRequests() throws ProductDefinitionException
    {
      // delete the global named collection
      return Collections.singletonList(new DeleteResourceRequest(globalNamedCollectionUri, null));

    } // getResourceRequests

    /**
     * @see com.ibm.relm.productdefapi.internal.UpgradeAction#getActionLockResource()
     */
    @Override
    LockResource getActionLockResource() throws ProductDefinitionException
    {
      // This is the same lock the copy action takes, so the delete cannot overlap a copy of this
      // collection.
      return LockUtils.grantLock(globalNamedCollectionUri);

    } // getActionLockResource

  } // DeleteGlobalNamedCollectionAction

} // UpgradeStepNamedCollectionsFor403
