/*
 * Redacts a batch of item versions, or only reports what a redaction would leave incomplete,
 * through one POST registered under ple/redact. The itemVersionUris parameter holds a JSON array
 * of URI strings. These are parsed and turned into Uri objects before the redaction helper is
 * called with the shared HTTP client.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.helper.RedactionHelper;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.json.JSONArray;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class RedactionService extends RmpsFrontService {
  private final RedactionHelper redactionHelper;

  public RedactionService() {
    super();
    this.redactionHelper = ApiFactory.redactionHelper();
    registerRmpsService(Method.POST, "ple", "redact");
  }

  @Override
  protected void rmpsPost(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
    preventCSRF(request);
    final String jsonUris = getRequiredParameter(request, "itemVersionUris");
    // Boolean.parseBoolean gives false for a missing parameter or any text other than "true" in
    // any letter case, so only an explicit true selects the check-only path.
    final boolean checkIncompleteRedaction = Boolean.parseBoolean(getFirstParameter(request, "checkIncompleteRedaction"));
    final List<String> uriStrings = RestServiceUtil.parseJsonArray(jsonUris);
    final List<Uri> uriList = Uri.getUriList(uriStrings);
    if (checkIncompleteRedaction) {
      JSONArray missingVersions = this.redactionHelper.checkIncompleteRedaction(RELMConfig.sharedHttpClient(), uriList);
      // In check mode nothing is redacted; the versions the helper reports as missing go back as a
      // JSON array.
      RestServiceUtil.sendJsonArray(response, missingVersions);

    } else {
      this.redactionHelper.performRedactions(RELMConfig.sharedHttpClient(), uriList);
      // No response on success.
    }

  }

}
