/*
 * Lists the item versions available for a branch or part on GET and points a part at a chosen item
 * version on POST. GET picks the snapshot helper's lookup by branch or by context part, sorts the
 * result newest first by creation time, and returns it as a JSON array of items with system
 * properties only and no children. POST builds a part context from the context configuration
 * version and part, calls the product definition API's useVersionInPart, and answers with an empty
 * JSON object. The three collaborators come from ApiFactory in the constructor and are reused
 * across requests.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.SnapshotHelper;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.productdefapi.AdditionalCacheContent;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PartContext;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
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
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Replaces a referenced item version with a specific item version.
 */
@SuppressWarnings("serial")
public class ReplaceVersionService extends RmpsFrontService {

  private final ProductDefinitionApi productApi;
  private final JsonItemVersions jsonItemVersions;
  private final SnapshotHelper snapshotHelper;

  public ReplaceVersionService() {
    super();
    this.productApi = ApiFactory.productDefinitionApi();
    this.jsonItemVersions = ApiFactory.jsonItemVersions();
    this.snapshotHelper = ApiFactory.snapshotHelper();
  }

  @Override
  protected void rmpsGet(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {

    final Uri branchUri = Param.optionalUri(request, "branchUri");
    final Uri contextPartUri = Param.optionalUri(request, "contextPartUri");

    final ResourceCache cache = new ResourceCache();
    // One cache with Jazz user information enabled is handed to both the lookup and the JSON
    // conversion.
    cache.setAdditionalContent(Collections.singleton(AdditionalCacheContent.JAZZ_USER_INFO));

    try {
      final JazzHttpClient client = RELMConfig.sharedHttpClient();

      final List<ItemVersionResource> allVersions;
      // branchUri takes precedence; contextPartUri is used only when no branchUri was given.
      if (branchUri != null) {
        allVersions = New.arrayList(this.snapshotHelper.getAllItemVersionsForBranch(client, branchUri, cache));
      } else {
        allVersions = New.arrayList(this.snapshotHelper.getAllItemVersionsForPart(client, contextPartUri, cache));
      }
      // Sort by creation date, descending so that the most recent is first
      Collections.sort(allVersions,
          new Comparator<ItemVersionResource>() {
            @Override
            public int compare(ItemVersionResource o1, ItemVersionResource o2) {
              try {
                // Swapping o1 and o2 gives descending order: versions created at times 5 and 2
                // come out as 5, then 2.
                return o2.getCreated().compareTo(o1.getCreated());
              } catch (ProductDefinitionException e) {
                // If a creation date can't be read, assertions (when enabled) stop the sort with
                // AssertionError; otherwise the two versions are ordered by their string forms,
                // also descending.
                assert false : "failed to compare item versions by date";
                // Backup ordering
                return o2.toString().compareTo(o1.toString());
              }
            }
          });

      final JSONArray jsonAllVersions = this.jsonItemVersions.resourceVersionsAsJsonItemsNoChildren(
          allVersions,
          JsonItemVersions.IncludeProperties.SYSTEM_ONLY, cache);

      response.setEntity(JSONEntity.createJSONEntity(jsonAllVersions));

    } catch (ProductDefinitionException e) {
      throw ExceptionMap.asMessageBoxException(e);
    } catch (IOException e) {
      throw MessageBoxException.wrap(e);
    }
  }

  @Override
  protected void rmpsPost(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
    preventCSRF(request);
    final Uri newItemVersionUri = Param.requiredUri(request, "newItemVersionUri");
    final Uri contextPartUri = Param.requiredUri(request, "contextPartUri");
    final Uri contextConfigVersionUri = Param.requiredUri(request, "contextConfigVersionUri");

    // PartContext takes the configuration version URI first and the part URI second.
    final PartContext partContext = new PartContext(contextConfigVersionUri, contextPartUri);
    try {
      this.productApi.useVersionInPart(RELMConfig.sharedHttpClient(), partContext, newItemVersionUri);
      // Respond with an empty JSON object.
      RestServiceUtil.sendJsonObject(response, new JSONObject());
    } catch (ProductDefinitionException e) {
      // When useVersionInPart fails, the empty JSON reply is never sent and the failure surfaces
      // as a message box exception.
      throw ExceptionMap.asMessageBoxException(e);
    }
  }
}
