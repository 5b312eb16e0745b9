/*
 * Moves or reuses a batch of tree sites under a target site, using the product definition API and
 * the link helper, after checking that the caller may modify products. Both operations sort the
 * sites first: a site with a link URI goes to the link helper, and a site with a context
 * configuration version is grouped by that URI. Reuse also collects the remaining sites as
 * top-level configuration versions. Each group becomes one API call against the target's
 * configuration version (or context configuration version) and its item version, and API errors
 * surface as message box exceptions.
 */
package com.ibm.relm.ple.service.helper;

import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;

import java.util.List;
import java.util.Map;

public class MoveReuseHelper {

  private final ProductDefinitionApi productApi;
  private final LinkHelper linkHelper;

  public MoveReuseHelper(ProductDefinitionApi productApi, LinkHelper linkHelper) {
    this.productApi = productApi;
    this.linkHelper = linkHelper;
  }

  /**
   * Helper method that gets or creates a list for the key
   * 
   * @param map One value per key
   */
  public static <T> List<T> getInitList(Map<Uri, List<T>> map, Uri key) {
    // The returned list is the one stored in the map, so adding to it updates the map entry.
    List<T> list = map.get(key);
    if (list == null) {
      list = New.arrayList();
      map.put(key, list);
    }

    return list;
  }

  /**
   * Move the list of sites to the target site
   */
  public void moveAnything(JazzHttpClient client, List<Site> fromSites, Site toSite) {
    // The permission check runs before the empty-input shortcut, so even an empty request needs
    // modify rights.
    SecurityContext.get().requireProductAction("modify");
    if (fromSites.isEmpty()) {
      return;
    }

    Map<Uri, List<Site>> fromChildSitesByContextConfigVersionUri = New.hashMap();
    List<Site> fromLinkSites = New.arrayList();

    // Extract data from input
    for (Site site : fromSites) {
      Uri siteContextConfigVersionUri = site.contextConfigVersionUri();
      // A link URI takes precedence, so a link site that also has a context configuration version
      // is handled only as a link; a site with neither is not moved.
      if (site.linkUri() != null) {
        fromLinkSites.add(site);
      }
      else if (siteContextConfigVersionUri != null) {
        getInitList(fromChildSitesByContextConfigVersionUri, siteContextConfigVersionUri).add(site);
      }
    }

    // Move links
    if (!fromLinkSites.isEmpty()) {
      // Links move before any children and outside the try block, so the
      // ProductDefinitionException handling below does not cover this call.
      linkHelper.moveLinksToSite(client, fromLinkSites, toSite);
    }

    try {
      // Move children
      if (!fromChildSitesByContextConfigVersionUri.isEmpty()) {
        for (Map.Entry<Uri, List<Site>> entry : fromChildSitesByContextConfigVersionUri.entrySet()) {
          Uri fromContextConfigVersionUri = entry.getKey();
          List<Site> fromResourceVersionSites = entry.getValue();

          // Children are identified by their part URIs within their source context, with one call
          // per source context.
          productApi.moveChildren(client, fromContextConfigVersionUri, Site.pluckPartUris(fromResourceVersionSites),
              toSite.configVersionUriOrContextConfigVersionUri(), toSite.itemVersionUri());
        }
      }
    }
    catch (ProductDefinitionException e) {
      // The loop sits inside the try, so this silent return also leaves any remaining source
      // groups unprocessed.
      if (ExceptionMap.allErrorDefsAre(e, ErrorDefinition.CANNOT_MOVE_PART_TO_ITS_EXISTING_OWNER)) {
        // The parts already belong to the target. Skip it.
        return;
      }
      throw ExceptionMap.asMessageBoxException(e);
    }
  }

  /**
   * Reuse the sites to the target site
   */
  public void reuseAnything(JazzHttpClient client, List<Site> fromSites, Site toSite) {
    SecurityContext.get().requireProductAction("modify");
    if (fromSites.isEmpty()) {
      return;
    }

    // Extract site information
    List<Uri> fromTopLevelConfigVersionUris = New.arrayList();
    Map<Uri, List<Site>> fromChildSitesByContextConfigVersionUri = New.hashMap();
    List<Site> fromLinkSites = New.arrayList();
    for (Site site : fromSites) {
      Uri siteContextConfigVersionUri = site.contextConfigVersionUri();
      if (site.linkUri() != null) {
        fromLinkSites.add(site);
      }
      else if (siteContextConfigVersionUri != null) {
        getInitList(fromChildSitesByContextConfigVersionUri, siteContextConfigVersionUri).add(site);
      }
      else {
        Uri topLevelConfigVersion = site.configVersionUri();
        fromTopLevelConfigVersionUris.add(topLevelConfigVersion);
      }
    }

    try {
      // Reuse children first, then top-level configurations, then links
      for (Map.Entry<Uri, List<Site>> entry : fromChildSitesByContextConfigVersionUri.entrySet()) {
        Uri currentFromContextConfigVersionUri = entry.getKey();
        List<Site> currentFromSites = entry.getValue();

        // Reuse passes resource version URIs rather than part URIs, and a group that yields none
        // is skipped.
        List<Uri> fromResourceVersionUris = Site.pluckResourceVersionUris(currentFromSites);

        if (!fromResourceVersionUris.isEmpty()) {
          productApi.addChildren(client, currentFromContextConfigVersionUri, fromResourceVersionUris,
              toSite.configVersionUriOrContextConfigVersionUri(), toSite.itemVersionUri());
        }
      }

      if (!fromTopLevelConfigVersionUris.isEmpty()) {
        // Top-level sites have no source context, so null is passed in its place.
        productApi.addChildren(client, null, fromTopLevelConfigVersionUris, toSite.configVersionUriOrContextConfigVersionUri(),
            toSite.itemVersionUri());
      }

      // Reuse links
      linkHelper.reuseLinksInSite(client, fromLinkSites, toSite);
    }
    catch (ProductDefinitionException e) {
      throw ExceptionMap.asMessageBoxException(e);
    }
  }
}
