/*
 * Answers a GET for one resource version as JSON, taking one of two paths. When
 * contextConfigVersionUri is given, the element is read as a part-aware tree node in that
 * configuration, with an optional contextPartUri. Otherwise itemVersionUri is required: a
 * configuration version is read through its own tree node, and any other item version is read
 * directly. In both paths, includeLinks chooses between a serializer with links or direct children
 * and one with no children. ProductDefinitionException is converted into a message box exception
 * for the client.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.PdUtil;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions.IncludeProperties;
import com.ibm.relm.productdefapi.AdditionalCacheContent;
import com.ibm.relm.productdefapi.OptionalPartContext;
import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.util.Collections;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Gets an element from the server
 */
public class GetResourceVersionService extends RmpsFrontService {

  private final ProductDefinitionApi api = ApiFactory.productDefinitionApi();
  private final JsonItemVersions jsonItemVersions = ApiFactory.jsonItemVersions();

  @Override
  protected void rmpsGet(HttpRequest req, HttpResponse resp) throws JfsException, RmpsRuntimeException {

    try {

      Uri contextConfigVersionUri = Param.optionalUri(req, "contextConfigVersionUri");

      IncludeProperties includeProperties = IncludeProperties.fromRequest(req);
      // Boolean.parseBoolean gives false for a missing parameter or any value other than "true"
      // (any case), so links are left out by default.
      boolean includeLinks = Boolean.parseBoolean(getFirstParameter(req, "includeLinks"));

      // A fresh cache is made for each request and shared by the fetch and the JSON conversion; it
      // is also asked to hold Jazz user info.
      ResourceCache cache = new ResourceCache();
      cache.setAdditionalContent(Collections.singleton(AdditionalCacheContent.JAZZ_USER_INFO));

      // If contextConfigVersionUri then this is a part-aware request
      if (contextConfigVersionUri != null) {

        // The part URI may be absent; it is passed through as null in the part context.
        Uri contextPartUri = Param.optionalUri(req, "contextPartUri");

        // Must be a non-null configuration
        OptionalPartContext partContext = new OptionalPartContext(contextConfigVersionUri, contextPartUri);

        // Only the member itself is wanted here, so no extra URIs are passed, only Uri.EMPTY_SET.
        PdTreeNode treeNode = api.getTree(RELMConfig.sharedHttpClient(), partContext, 0, Uri.EMPTY_SET, cache);

        // Note that we can get away with just the links here not the full item version because
        // incoming links are included here within the node.
        JSONObject jsonItem = includeLinks ? jsonItemVersions.treeNodeAsJsonItemWithDirectChildren(treeNode, includeProperties, cache)
                                           : jsonItemVersions.treeNodeAsJsonItemNoChildren(treeNode, includeProperties, cache);

        RestServiceUtil.sendJsonObject(resp, jsonItem);
        return;
        
      } else {
        // Without a context configuration, the request must name the item version itself.
        Uri itemVersionUri = Param.requiredUri(req, "itemVersionUri");

        AbstractVersionedResource resourceVersion;
        if (PdUtil.isConfigVersionUri(itemVersionUri)) {
          // Configuration URI requires a part context because
          // it uses the direct lightweight part representation
          // with all the children nicely set up with the right names
          resourceVersion = api.getTree(RELMConfig.sharedHttpClient(), new OptionalPartContext(itemVersionUri), 0, Uri.EMPTY_SET, cache).getMember();
        } else {

          // Ordinary item versions need no part context and are loaded straight into the shared
          // cache.
          resourceVersion = api.getItemVersionWithCachedDisplayOnlyProperties(RELMConfig.sharedHttpClient(), itemVersionUri, cache);

        }
        JSONObject jsonItem = includeLinks ? jsonItemVersions.resourceVersionAsJsonItemWithLinks(resourceVersion, includeProperties, cache)
                                           : jsonItemVersions.resourceVersionAsJsonItemNoChildren(resourceVersion, includeProperties, cache);
        RestServiceUtil.sendJsonObject(resp, jsonItem);
        return;
      }

    } catch (ProductDefinitionException e) {
      // Only ProductDefinitionException is mapped here; other runtime failures propagate
      // unchanged.
      throw ExceptionMap.asMessageBoxException(e);
    }
  }
}
