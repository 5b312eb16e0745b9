/*
 * Lists the configuration versions a part can use on GET and swaps the configuration version used
 * at a site on POST. GET loads the versions either for a concept or for the context part, sorts
 * them newest first by creation time, and sends them as a JSON array of items without children and
 * with system properties only. POST reads the site and configVersionUri and asks the config
 * version helper to use that version in the site's part context. Both helpers come from ApiFactory
 * once and are shared across requests.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.ConfigVersionHelper;
import com.ibm.relm.ple.service.helper.Site;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.productdefapi.AdditionalCacheContent;
import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

/**
 * Shows the available configuration versions on a GET request and replaces
 * the configuration version used at a site on a POST request. GET takes
 * "conceptUri" or "contextPartUri" and returns a JSONArray of configuration
 * version information, most recent first. POST takes the site and
 * "configVersionUri", the configuration version to use at that site.
 */

@SuppressWarnings("serial")
public class ReplaceConfigurationService extends RmpsFrontService {

  final ConfigVersionHelper configVersionHelper;
  final JsonItemVersions jsonItemVersions;

  public ReplaceConfigurationService() {
    super();
    this.configVersionHelper = ApiFactory.configVersionHelper();
    this.jsonItemVersions = ApiFactory.jsonItemVersions();
  }

  @Override
  protected void rmpsGet(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {

    final Uri contextPartUri = Param.optionalUri(request, "contextPartUri");
    final Uri conceptUri = Param.optionalUri(request, "conceptUri");

    final ResourceCache cache = new ResourceCache();
    // The same cache, set to also hold Jazz user information, goes to both the version lookup and
    // the JSON conversion.
    cache.setAdditionalContent(Collections.singleton(AdditionalCacheContent.JAZZ_USER_INFO));

    try {
      final HttpClient client = RELMConfig.sharedHttpClient();

      final List<ConfigurationVersionResource> allVersions;
      // When both parameters are present, conceptUri wins and contextPartUri is ignored.
      if (conceptUri != null) {
        allVersions = New.arrayList(this.configVersionHelper.getAllConfigVersions(client, conceptUri,
            cache));
      } else {
        allVersions = New.arrayList(this.configVersionHelper.getAllConfigVersionsForPart(client,
            contextPartUri,
            cache));
      }
      // Sort by creation date, descending so that the most recent is first
      Collections.sort(allVersions,
          new Comparator<ConfigurationVersionResource>() {
            @Override
            public int compare(ConfigurationVersionResource o1, ConfigurationVersionResource o2) {
              try {
                // Comparing o2 to o1 reverses the natural order: with creation times 1 and 3, the
                // version created at 3 sorts first.
                return o2.getCreated().compareTo(o1.getCreated());
              } catch (ProductDefinitionException e) {
                // With assertions enabled, a failed date read throws AssertionError; otherwise the
                // pair falls back to descending order of their string forms.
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
      // An IOException from the try block is wrapped as a message box exception rather than only
      // logged.
      throw MessageBoxException.wrap(e);
    }
  }

  @Override
  protected void rmpsPost(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {

    preventCSRF(request);
    final Site site = Param.siteFromRequest(request);
    final Uri configVersionToUse = Param.requiredUri(request, "configVersionUri");

    // Only the site's part context is used here, and no response body is sent.
    this.configVersionHelper.replaceConfigVersion(RELMConfig.sharedHttpClient(),
        site.getPartContext(),
        configVersionToUse);
  }
}
