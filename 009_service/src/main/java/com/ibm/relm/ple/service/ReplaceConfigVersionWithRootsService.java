/*
 * Handles a POST that swaps the configuration version at one site for its roots and answers with
 * the resulting part. The site is decoded from the required site parameter as JSON. The config
 * version helper does the replacement with the shared HTTP client, and the returned part is turned
 * into a JSON path segment item and sent as a JSON object.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.helper.ConfigVersionHelper;
import com.ibm.relm.ple.service.helper.Site;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.productdefapi.PartResource;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Replaces the configuration version at a site with its roots, and returns the
 * resulting part as a JSON path segment.
 */
@SuppressWarnings("serial")
public class ReplaceConfigVersionWithRootsService extends RmpsFrontService {

  /**
   * Both helpers are taken once from ApiFactory in the constructor and serve every request; they
   * are package-visible rather than private.
   */
  final ConfigVersionHelper configVersionHelper;
  final JsonItemVersions jsonItemVersions;

  public ReplaceConfigVersionWithRootsService() {
    super();
    this.configVersionHelper = ApiFactory.configVersionHelper();
    this.jsonItemVersions = ApiFactory.jsonItemVersions();
  }

  @Override
  protected void rmpsPost(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
    preventCSRF(request);
    final Site configVersionSite = Site.siteFromJson(getRequiredParameter(request, "site"));
    final PartResource newPart = this.configVersionHelper.replaceConfigVersionWithRoots(RELMConfig.sharedHttpClient(),
        configVersionSite);
    final JSONObject pathSegment = this.jsonItemVersions.partAsPathSegmentItem(newPart);
    RestServiceUtil.sendJsonObject(response, pathSegment);
  }

}
