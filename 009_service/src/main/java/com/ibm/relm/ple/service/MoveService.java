/*
 * Handles a POST that moves content: it parses the JSON list fromSites and the single JSON site
 * toSite, then passes both to the move helper with the shared HTTP client. No response entity is
 * set here.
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

public class MoveService extends RmpsFrontService {

  private final MoveReuseHelper moveReuseHelper = ApiFactory.moveReuseHelper();

  @Override
  protected void rmpsPost(HttpRequest req, HttpResponse resp) throws JfsException, RmpsRuntimeException {

    List<Site> fromSites = Site.sitesFromJson(getRequiredParameter(req, "fromSites"));
    Site toSite = Site.siteFromJson(getRequiredParameter(req, "toSite"));

    // Any failure from the helper propagates to the caller unchanged.
    moveReuseHelper.moveAnything(RELMConfig.sharedHttpClient(), fromSites, toSite);
  }
}
