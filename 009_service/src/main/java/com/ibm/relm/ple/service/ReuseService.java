/*
 * Reuses content picked at one or more source sites in a target site, through a POST registered
 * under ple/reuse. The fromSites parameter is a JSON list of sites and toSite is a single JSON
 * site. Both are decoded before the move/reuse helper is called with the shared HTTP client, and
 * nothing is written to the response.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.helper.MoveReuseHelper;
import com.ibm.relm.ple.service.helper.Site;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Reuses the content that was selected at the source sites in the target
 * site.
 */
@SuppressWarnings("serial")
public class ReuseService extends RmpsFrontService {
  private final MoveReuseHelper moveReuseHelper;

  public ReuseService() {
    super();
    this.moveReuseHelper = ApiFactory.moveReuseHelper();
    registerRmpsService(Method.POST, "ple", "reuse");
  }

  @Override
  protected void rmpsPost(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {

    preventCSRF(request);
    final List<Site> fromSites = Site.sitesFromJson(getRequiredParameter(request, "fromSites"));
    final Site toSite = Site.siteFromJson(getRequiredParameter(request, "toSite"));

    this.moveReuseHelper.reuseAnything(RELMConfig.sharedHttpClient(),
        fromSites,
        toSite);
  }
}
