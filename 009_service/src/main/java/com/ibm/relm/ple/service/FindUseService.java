package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.FindUseHelper;
import com.ibm.relm.ple.service.helper.PdUtil;
import com.ibm.relm.ple.service.helper.json.JsonItemComparator;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions.IncludeProperties;
import com.ibm.relm.productdefapi.ArtifactLink;
import com.ibm.relm.productdefapi.OptionalPartContext;
import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.ResourcePath;
import com.ibm.relm.productdefapi.ResourcePathEntry;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

/**
 * Serves GET ple/find_use. The response is a JSON object with "paths", a list of root-first paths
 * to the target, and "target", the target itself.
 */
public class FindUseService extends RmpsFrontService {

  private final FindUseHelper findUseHelper = ApiFactory.findUseHelper();
  private final JsonItemVersions jsonItemVersions = ApiFactory.jsonItemVersions();
  private final ProductDefinitionApi pdapi = ApiFactory.productDefinitionApi();

  public FindUseService() {
    registerRmpsService(Method.GET, new String[] { "ple", "find_use" });
  }

  /**
   * itemVersionUri takes precedence over artifactUri. An artifactUri that is itself an item or
   * configuration version URI is looked up as a version, and privateBaseline is then ignored. With
   * neither parameter the request fails.
   */
  @Override
  protected void rmpsGet(HttpRequest req, HttpResponse resp) throws JfsException, RmpsRuntimeException {
    try {
      Uri resourceVersionUri = Param.optionalUri(req, "itemVersionUri");
      Uri artifactUri = Param.optionalUri(req, "artifactUri");
      Uri privateBaseline = Param.optionalUri(req, "privateBaseline");
      if (resourceVersionUri != null) {
        doFindPathsResourceVersion(resp, resourceVersionUri);
        
      } else if (artifactUri != null) {
        if (PdUtil.isItemVersionUri(artifactUri.asUriString()) || PdUtil.isConfigVersionUri(artifactUri)) {
          doFindPathsResourceVersion(resp, artifactUri);
        } else {
          doFindPathsArtifacts(resp, artifactUri, privateBaseline);
        }
      } else {
        throw new RuntimeException("No URI found to perform find use on");
      }
      
    } catch (ProductDefinitionException e) {
      throw ExceptionMap.asMessageBoxException(e);
    } catch (IOException e) {
      throw new RuntimeException("The find use result was not sent to the web client.", e);
    }
  }

  /**
   * Keeps only the parents whose link to artifactUri has the same private baseline as requested:
   * both null, or both set and equal. A parent is added once per matching link, so one parent with
   * two matching links yields its paths twice. The first matching link becomes the target.
   */
  private void doFindPathsArtifacts(HttpResponse resp, Uri artifactUri, Uri optionalPrivateBaseline)
      throws ProductDefinitionException, IOException {

    ResourceCache cache = new ResourceCache();
    Set<Uri> parentItemVersionUris = findUseHelper.findImmediateArtifactParents(RELMConfig.sharedHttpClient(), artifactUri);
    List<Uri> filteredParentResourceVersionUris = New.arrayList(parentItemVersionUris.size());
    ArtifactLink usedArtifact = null;

    // TODO get artifact link name and info from the element?
    // FIXME: can get >1 links for this uri
    
    // Get these in bulk and store in cache
    pdapi.getResources(RELMConfig.sharedHttpClient(), parentItemVersionUris, cache);

    for (Uri parentResourceVersionUri : parentItemVersionUris) {
      // Relies on the bulk getResources call above having stored every parent; that call must stay
      // before this loop.
      AbstractVersionedResource resourceVersion = cache.getResource(parentResourceVersionUri, AbstractVersionedResource.class);

      for (ArtifactLink link : resourceVersion.getArtifactLinks()) {
        if (link.getArtifactUri().equals(artifactUri)) {
          Uri existingPrivateBaseline = link.getPrivateBaseline();

          // If we have either both private baselines being null, or they're both non-null and equal
          if ((optionalPrivateBaseline == null && existingPrivateBaseline == null) ||
              (optionalPrivateBaseline != null && optionalPrivateBaseline.equals(existingPrivateBaseline))) {
            filteredParentResourceVersionUris.add(parentResourceVersionUri);
            if (usedArtifact == null) {
              usedArtifact = link;
            }
          }
        }
      }
    }

    // With no matching link, usedArtifact is null, so the paths carry no artifact entry and no
    // top-level configuration paths are added.
    JSONArray artifactPaths = artifactToJsonRootPath(filteredParentResourceVersionUris, usedArtifact, cache);
    // If the requested URI wasn't for a linked artifact, just send a stub of information
    JSONObject target = usedArtifact == null ? jsonItemVersions.linkAsJsonStub(artifactUri)
        : jsonItemVersions.linkAsJsonItem(usedArtifact);

    JSONObject result = new JSONObject();
    result.put("paths", artifactPaths);
    result.put("target", target);

    resp.setEntity(JSONEntity.createJSONEntity(result));
  }

  private void doFindPathsResourceVersion(HttpResponse resp, Uri resourceVersionUri)
      throws ProductDefinitionException, IOException {

    // A fresh cache per request; path building fills it, so the target lookup below usually avoids
    // a second fetch.
    ResourceCache cache = new ResourceCache();

    JSONArray jsonPaths = itemVersionToJsonRootPath(resourceVersionUri, cache);

    // Try to get the info about the target from the cache
    AbstractVersionedResource targetResource = cache.getResource(resourceVersionUri, AbstractVersionedResource.class);

    // If not in cache e.g. not related to any product just go and get it
    if (targetResource == null) {
      targetResource = pdapi.getResource(RELMConfig.sharedHttpClient(), resourceVersionUri, AbstractVersionedResource.class);
    }

    JSONObject targetItemVersionJson =  jsonItemVersions.resourceVersionAsJsonItemNoChildren(targetResource, IncludeProperties.SYSTEM_ONLY, cache);

    JSONObject result = new JSONObject();
    result.put("paths", jsonPaths);
    result.put("target", targetItemVersionJson);

    resp.setEntity(JSONEntity.createJSONEntity(result));
  }

  private JSONArray itemVersionToJsonRootPath(Uri itemVersionUri, ResourceCache cache) throws ProductDefinitionException {
    return artifactToJsonRootPath(Collections.singletonList(itemVersionUri), null, cache);
  }

  /**
   * Part lookup order is parts fetched here, then the shared ResourceCache, then the server. Only
   * server fetches are remembered here. A null partUri returns null without a request, and a null
   * server result is not remembered, so it is fetched again on the next call.
   */
  private class PartCache {
    private final ResourceCache cache;

    private final Map<Uri, PartResource> cachedParts = New.hashMap();

    public PartCache(ResourceCache cache) {
      this.cache = cache;
    }

    public PartResource getPart (HttpClient client, Uri partUri) throws ProductDefinitionException {
      if (partUri == null) {
        return null;
      }
      PartResource part = cachedParts.get(partUri);
      if (part != null) {
        return part;
      }
      part = cache.getPartResource(partUri);
      if (part != null) {
        return part;
      }
      part = pdapi.getResource(client, partUri, PartResource.class);
      if (part != null) {
        cachedParts.put(partUri, part);
        return part;
      }
      return null;
    }
  }

  /**
   * Helper method supporting back end implementation of "Find" functionality.
   *
   * Get a list of paths from any product versions that use the artifactParentUris. When an artifact link is given,
   * parents that are top level configurations without any paths get a path of their own to the artifact.
   *
   * @param artifactParentUris
   * @param artifactLink the linked artifact, or null when not searching for an artifact
   * @param cache
   */
  private JSONArray artifactToJsonRootPath(List<Uri> artifactParentUris, ArtifactLink artifactLink, ResourceCache cache) throws ProductDefinitionException {
    JazzHttpClient client = RELMConfig.sharedHttpClient();

    PartCache partCache = new PartCache(cache);

    List<ResourcePath> allPaths = New.arrayList();

    // Specifically for where we are looking at artifact linked to an item
    boolean isArtifactFindUse = artifactLink != null;

    // Get configurations that we need to display...
    // These are the configurations where we need to show the top level product
    // but we have an artifact link.
    // Initially, assumes that if the parents are (or are within)
    // top level configurations then no paths are returned,
    // but the configurations may have been within multiple products
    // and we need to show all top level configurations.
    List<Uri> topLevelConfigVersionsForArtifacts = New.arrayList();

    for (Uri resourceVersionUri : artifactParentUris) {

      // Paths from every parent go into one list, so a product reached through several parents
      // appears once per path.
      List<ResourcePath> paths = findUseHelper.findProductPathsToAllRoots(client, resourceVersionUri, cache);
      allPaths.addAll(paths);

      // Now determine whether we need to display top level configurations
      boolean parentIsConfigVersion = PdUtil.isConfigVersionUri(resourceVersionUri);
      // Only a configuration parent with no product paths gets its own path, and only in an
      // artifact search.
      if (paths.isEmpty() && isArtifactFindUse && parentIsConfigVersion) {
        topLevelConfigVersionsForArtifacts.add(resourceVersionUri);
      }
    }

    JSONArray jsonPaths = new JSONArray(allPaths.size());
    
    // Handle the linked artifact case
    JSONObject jsonArtifact = null;

    if (isArtifactFindUse) {
      jsonArtifact = jsonItemVersions.linkAsJsonItem(artifactLink);
    }

    for (ResourcePath resourcePath : allPaths) {
      List<ResourcePathEntry> entryPath = resourcePath.getUpwardsResourcePathEntries();
      JSONArray jsonPath = new JSONArray(entryPath.size());

      // Add the linked artifact
      if (jsonArtifact != null) {
        jsonPath.add(jsonArtifact);
      }

      for (ResourcePathEntry entry : entryPath) {

        AbstractVersionedResource resourceVersion = entry.getVersionedResource();

        JSONObject jsonItem = jsonItemVersions.resourceVersionAsJsonItemNoChildren(resourceVersion,
            IncludeProperties.SYSTEM_ONLY, cache);

        // Add the part uri
        Uri partUri = entry.getPartUri();
        // partUri may be null, in which case part is null and pathSegment is built from the
        // resource version alone.
        PartResource part = partCache.getPart(client, partUri);
        String pathSegment = jsonItemVersions.pathSegment(part, resourceVersion);
        jsonItem.put("pathSegment", pathSegment);

        jsonPath.add(jsonItem);
      }

      // The entries are correct, but the trees have been walked backwards! We need to reverse the list.
      Collections.reverse(jsonPath);
      jsonPaths.add(jsonPath);
    }

    // Sort the paths alphabetically by their top level node
    final JsonItemComparator itemComparator = JsonItemComparator.forThreadLocale();
    Collections.sort(jsonPaths, new Comparator<List<JSONObject>>() {
      @Override
      public int compare(List<JSONObject> o1, List<JSONObject> o2) {
        return itemComparator.compare(o1.get(0), o2.get(0));
      }
    });

    // Add paths for top level configurations that are parents of the artifact
    // but didn't appear in allPaths
    for (Uri topLevelConfigVersion : topLevelConfigVersionsForArtifacts) {
      // There's always something here by the time we get to here,
      // but let's be safe!
      assert jsonArtifact != null;

      // Create a path from the artifact to the top level.
      JSONArray jsonPath = new JSONArray(2);

      // Add the top level product or configuration first
      // We're just really getting the display name,
      // so don't include properties or incoming links.

      // A non-null configuration URI implies a single part,
      // but the object that represents it is a PdTreeNode because
      // an OptionalPartContext is
      // explicitly allowed to have a null partUri in context.
      // Quickly harvest the node information and serialize it.
      PdTreeNode topLevelNode = pdapi.getTree(client, new OptionalPartContext(topLevelConfigVersion), 0, Uri.EMPTY_SET, cache);

      jsonPath.add(jsonItemVersions.treeNodeAsJsonItemNoChildren(topLevelNode,
          IncludeProperties.SYSTEM_ONLY, cache));
      jsonPath.add(jsonArtifact);
      // Add this navigation path to the array
      jsonPaths.add(jsonPath);
    }

    return jsonPaths;
  }
}
