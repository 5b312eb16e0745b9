/*
 * For a JSON array of dimension URIs, finds the item versions that use any of them and returns
 * those versions as one JSON array. For each dimension the API returns a map from item to its
 * using version URIs. The keys of that map are ignored, and each version URI is resolved to a
 * resource through one ResourceCache and collected into a hash set across all dimensions. The same
 * cache is then passed to the JSON rendering, which includes only system properties and no
 * children.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

@SuppressWarnings("nls")
public class DimensionFindUseService extends RmpsFrontService {

  final ProductDefinitionApi api = ApiFactory.productDefinitionApi();
  final JsonItemVersions jsonItemVersions = ApiFactory.jsonItemVersions();

  public DimensionFindUseService() {
    registerRmpsService(Method.GET, "ple", "dimension_find_use");
  }

  @Override
  protected void rmpsGet(HttpRequest request, HttpResponse response)
    throws JfsException, RmpsRuntimeException {
    try {
      List<String> dimensionUris =
        RestServiceUtil.parseJsonArray(getRequiredParameter(request, "dimensionUris"));

      Set<ItemVersionResource> allTips = New.hashSet();
      // Created per request and shared by every lookup and the rendering, so resources fetched for
      // one dimension are reused by later steps.
      ResourceCache cache = new ResourceCache();
      for (String dimensionUri : dimensionUris) {
        Map<Uri, Set<Uri>> itemsToItemVersions =
          api.findUseOfDimensionByItemVersions(RELMConfig.sharedHttpClient(), new Uri(dimensionUri),
            cache);
        for (Set<Uri> tips : itemsToItemVersions.values()) {
          for (Uri tip : tips) {
            allTips.add(cache.getItemVersionResource(tip));
          }
        }
      }

      JSONArray jsonTips = jsonItemVersions.resourceVersionsAsJsonItemsNoChildren(allTips, JsonItemVersions.IncludeProperties.SYSTEM_ONLY, cache);
      response.setEntity(JSONEntity.createJSONEntity(jsonTips));

    } catch (ProductDefinitionException e) {
      throw ExceptionMap.asMessageBoxException(e);
    } catch (IOException e) {
      // An IOException from building the entity is rethrown unchecked, unlike
      // ProductDefinitionException, which becomes a message box exception.
      throw new RuntimeException(e);
    }
  }

}
