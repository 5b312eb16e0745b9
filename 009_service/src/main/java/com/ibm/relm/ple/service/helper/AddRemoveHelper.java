/*
 * Removes, deletes and adds product tree resources through the product definition API, and turns
 * each ProductDefinitionException into a MessageBoxException for the client. removeAnything sorts
 * the requested sites into three groups: link sites, top-level config versions, and children
 * grouped by their context config version. It then detaches the children and removes the links.
 * For the deleting remove types it also deletes the child resource versions and the top-level
 * config versions, in that order. Deleting a resource version takes a stream-locked or a plain
 * path, and deleting a configuration version also clears its favorite and recent entries.
 */
package com.ibm.relm.ple.service.helper;

import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.ple.service.PlePredictates;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.rtc.RelmStreamLocks;
import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VersionedObjectWithParentAndBindingInfo;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.relm.util.New;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

/** Wraps lower level product definition api (which works on versioned resources) methods that modify the product tree. */
public class AddRemoveHelper {
  private static final Logger log = Logger.getLogger(AddRemoveHelper.class);
  private final ProductDefinitionApi productApi;
  private final LinkHelper linkHelper;
  private final FavoritesHelper favoritesHelper;
  private final RecentsHelper recentsHelper;

  public AddRemoveHelper(ProductDefinitionApi productApi,
                         LinkHelper linkHelper,
                         FavoritesHelper favoritesHelper,
                         RecentsHelper recentsHelper)
  {
    this.productApi = productApi;
    this.linkHelper = linkHelper;
    this.favoritesHelper = favoritesHelper;
    this.recentsHelper = recentsHelper;
  }

  /**
   * Deletes a bunch of resources.
   * Deletes each resource version in the given collection. If one of them
   * fails, all the others will still be deleted, but then an exception will
   * be thrown with the last error encountered.
   */
  private void deleteResourceVersions(HttpClient httpClient, Collection<Site> sites)
  {
    // Holds only the most recent failure. Earlier failures are logged at debug level and dropped,
    // so the thrown message describes the last failing site.
    ProductDefinitionException lastException = null;

    for (Site site : sites) {
      try {
        // Fetch the versioned resource to get its frontside uri.
        AbstractVersionedResource resourceVersion = productApi.getResource(
            httpClient, site.resourceVersionUri(), AbstractVersionedResource.class);

        deleteResourceVersion(httpClient, resourceVersion);
      } catch (ProductDefinitionException e) {
        log.debug("Failed to delete product: " + site.resourceVersionUri());
        lastException = e;
      }
    }

    if (lastException != null) {
      // The mapped exception is thrown, not returned, and it is unchecked, so the caller's
      // ProductDefinitionException handler never sees it.
      throw ExceptionMap.asMessageBoxException(lastException);
    }
  }

  /**
   * Removes a resource version from a collection of parts that share a context config version.
   * If removeType is REMOVE_AND_DELETE or DELETE_ONLY, then also deletes the resource version.
   */
  public void removeAnything(HttpClient client, RemoveType removeType, List<Site> removeSites)
  {
    SecurityContext.get().requireProductAction("modify");
    
    List<Uri> topLevelConfigVersionUris = New.arrayList();
    List<Site> linkUris = New.arrayList();
    // Keyed by context config version so that all children of one parent are detached with a
    // single removeChildren call. For example, two sites under context A and one under context B
    // lead to two calls.
    Map<Uri, List<Site>> childSitesBytContextConfigVersionUri = New.hashMap();
    // Filled only for REMOVE_AND_DELETE and DELETE_ONLY, and used later to delete each child's
    // resource version.
    List<Site> allChildSites = New.arrayList();
    Site commonParentLinkSite = null;
    for (Site siteIter : removeSites) {
      // Checked first, so a site with a link URI is handled as a link even if it also has a
      // context config version.
      if (siteIter.linkUri() != null) {
        if (commonParentLinkSite == null)
          commonParentLinkSite = siteIter;
        
        linkUris.add(siteIter);
      }
      else if (siteIter.contextConfigVersionUri() == null) {
        // A site without a context config version is a top-level config version. It is never
        // detached from a parent; it is only deleted, and only by the deleting remove types.
        topLevelConfigVersionUris.add(siteIter.configVersionUri());
      }
      else {
        
        List<Site> childSiteList = 
              MoveReuseHelper.getInitList(childSitesBytContextConfigVersionUri, siteIter.contextConfigVersionUri());

        // The list returned for this context config version receives the site, so the later
        // per-parent loop sees it.
        childSiteList.add(siteIter);
        if (removeType == RemoveType.REMOVE_AND_DELETE || removeType == RemoveType.DELETE_ONLY)
          allChildSites.add(siteIter);
      }
    }
    
    try {
      // DELETE_ONLY skips detaching children from their parent contexts and goes straight to
      // deletion.
      if (removeType != RemoveType.DELETE_ONLY && !childSitesBytContextConfigVersionUri.isEmpty())  {
        for (Map.Entry<Uri, List<Site>> iter : childSitesBytContextConfigVersionUri.entrySet()) {
          Uri commonContextConfigVersionUri = iter.getKey();
          List<Site> childSitesForConfigVersion = iter.getValue();
          productApi.removeChildren(client, commonContextConfigVersionUri,
              Site.pluckPartUris(childSitesForConfigVersion));
        }
      }
      // Links are removed for every remove type, including DELETE_ONLY.
      if (!linkUris.isEmpty())
        linkHelper.removeLinksFromSites(client, linkUris);

      // Deletion runs after detaching, so with REMOVE_AND_DELETE each child is removed from its
      // parent before its resource version is deleted.
      if (removeType == RemoveType.REMOVE_AND_DELETE || removeType == RemoveType.DELETE_ONLY) { 
        if (!childSitesBytContextConfigVersionUri.isEmpty())
          deleteResourceVersions(client, allChildSites);
      }
      // Top-level config versions are deleted only for REMOVE_AND_DELETE and DELETE_ONLY; the
      // other types leave them untouched.
      if (!topLevelConfigVersionUris.isEmpty()
          && (removeType == RemoveType.REMOVE_AND_DELETE || removeType == RemoveType.DELETE_ONLY)) {
        // A failure ends this loop, so later top-level config versions are left undeleted.
        for (Uri configVersionUri : topLevelConfigVersionUris)
          deleteConfigVersionAndRemoveFromNamedCollections(client, configVersionUri);
      }
     
    }
    catch (ProductDefinitionException e) {
      // A failure in any step above skips the remaining steps; steps already done are not undone.
      throw ExceptionMap.asMessageBoxException(e);
    }
  }

  private void deleteConfigVersionAndRemoveFromNamedCollections(HttpClient client, Uri configVersionUri)
      throws ProductDefinitionException
  {
    // The config version is deleted first; if that throws, its favorite and recent entries stay in
    // place.
    productApi.deleteConfigurationVersion(client, configVersionUri);
    favoritesHelper.removeFavorite(client, configVersionUri);
    recentsHelper.removeRecent(client, configVersionUri);
  }

  public VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource> addResourceVersionToSite(
      HttpClient client, Uri resourceVersionUri, Site toSite)
  {
    SecurityContext.get().requireProductAction("modify");
    
    try {
      List<VersionedObjectWithParentAndBindingInfo<AbstractVersionedResource>> results;
      // Passes a one-element list, so only the first result is returned to the caller.
      results = productApi.addChildren(client, null, Collections.singletonList(resourceVersionUri), 
          toSite.configVersionUriOrContextConfigVersionUri(), toSite.itemVersionUri());
      return results.get(0);
      
    }
    catch (ProductDefinitionException e) {
      throw ExceptionMap.asMessageBoxException(e);
    }
  }

  private void deleteResourceVersion(HttpClient httpClient, AbstractVersionedResource resourceVersion)
      throws ProductDefinitionException
  {
    // A resource version with the RTC stream property is deleted while holding the stream lock;
    // one without it is deleted directly.
    boolean needsStreamLock = 
        resourceVersion.getUserProperty(PlePredictates.RTC_STREAM_PREDICATE) != null;
    
    if (!needsStreamLock) {
      deleteResourceVersionWithoutLocks(httpClient, resourceVersion);
      return;
    }

    // Synchronize deletions with other RELM operations involving this project
    RelmStreamLocks streamLocks = ApiFactory.relmStreamLocks();
    Uri uri = resourceVersion.getFrontsideUri();
    streamLocks.tryAcquireStreamFor30Seconds(httpClient, uri);
    try {
      deleteResourceVersionWithoutLocks(httpClient, resourceVersion);
    } finally {
      // Always release the stream, even if we couldn't acquire it
      streamLocks.releaseStream(httpClient, uri);
    }
  }
  
  private void deleteResourceVersionWithoutLocks(HttpClient httpClient,
      AbstractVersionedResource resourceVersion) throws ProductDefinitionException {
    Uri uri = resourceVersion.getFrontsideUri();
    // Configuration versions go through the shared delete that also clears favorites and recents.
    // Every other resource is deleted as an item version.
    if (resourceVersion instanceof ConfigurationVersionResource) {
      deleteConfigVersionAndRemoveFromNamedCollections(httpClient, uri);
    }
    else {
      productApi.deleteItemVersion(httpClient, uri);
    }
  }
}
