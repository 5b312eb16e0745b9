/*
 * Handles POST /ple/links, attaching an artifact link to the site parsed from the JSON toSite
 * parameter. If a replacePrivateBaseline parameter is present, the existing link's private
 * baseline is replaced. Otherwise a new link built from the request parameters is added. Either
 * way the reply is a JSON object whose only key, pathSegment, holds the path segment derived from
 * the artifact URI.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.LinkHelper;
import com.ibm.relm.ple.service.helper.Site;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.ArtifactLink;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.json.JSONObject;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Supports: /ple/links POST
 */
public class LinkService extends RmpsFrontService {
  private final LinkHelper linkHelper = ApiFactory.linkHelper();
  private final JsonItemVersions jsonItemVersions = ApiFactory.jsonItemVersions();

  public LinkService() {
    registerRmpsService(Method.POST, new String[] { "ple", "links" });
  }

  @Override
  protected void rmpsPost(HttpRequest req, HttpResponse resp) {

    Site toSite = Site.siteFromJson(getRequiredParameter(req, "toSite"));

    // Presence alone selects the replace path. The value itself is read later as a required URI by
    // doReplaceBaseline.
    boolean doReplace = getFirstParameter(req, "replacePrivateBaseline") != null;

    String linkPathSegment;

    if (doReplace) {
      linkPathSegment = doReplaceBaseline(req, toSite);
    } else {
      linkPathSegment = doAddLinkToItemVersion(req, toSite);
    }

    JSONObject pathSegmentItem = new JSONObject();
    pathSegmentItem.put("pathSegment", linkPathSegment);

    RestServiceUtil.sendJsonObject(resp, pathSegmentItem);
  }

  /**
   * Title and description are optional here, whereas the add path requires a non-empty title.
   */
  private String doReplaceBaseline(HttpRequest req, Site toSite) {
    Uri artifactUri = Param.requiredUri(req, "artifactUri");
    Uri conceptUri = Param.optionalUri(req, "artifactConceptUri");
    Uri newPrivateBaseline = Param.requiredUri(req, "replacePrivateBaseline");
    String title = getFirstParameter(req, "artifactTitle");
    String description = getFirstParameter(req, "artifactDescription");

    // The new link carries the replacement baseline. The helper receives only this link and the
    // site.
    ArtifactLink newBaselineLink = new ArtifactLink(artifactUri, title, description, conceptUri).setPrivateBaseline(newPrivateBaseline);

    try {
      this.linkHelper.replaceDoorsBaselineLink(RELMConfig.sharedHttpClient(), toSite, newBaselineLink);
    } catch(ProductDefinitionException e) {
      // This path wraps failures with MessageBoxException.wrap, while the add path maps them
      // through ExceptionMap.
      throw MessageBoxException.wrap(e);
    }

    // The returned segment depends only on the artifact URI, not on anything the helper returns.
    return jsonItemVersions.pathSegmentForArtifactLink(artifactUri);
  }

  private String doAddLinkToItemVersion(HttpRequest req, Site toSite) {
    try {

      ArtifactLink link = extractLinkFromRequest(req);

      this.linkHelper.addLinkToSite(RELMConfig.sharedHttpClient(), toSite, link);

      return jsonItemVersions.pathSegmentForArtifactLink(link.getArtifactUri());

    } catch (ProductDefinitionException e) {
      throw ExceptionMap.asMessageBoxException(e);
    }
  }

  /**
   * Builds the link for the add path. A title is required and must be non-empty, or a warning
   * message box is thrown. The concept URI, description and private baseline may all be absent.
   */
  private static ArtifactLink extractLinkFromRequest(HttpRequest req) {

    Uri artifactUri = Param.requiredUri(req, "artifactUri");
    Uri artifactConceptUri = Param.optionalUri(req, "artifactConceptUri");
    String artifactTitle = getRequiredParameter(req, "artifactTitle");
    Uri privateBaselineUri = Param.optionalUri(req, "privateBaseline");

    if (artifactTitle.isEmpty()) {
      // Validation that should happen on the client: this is out of the main path
      throw new MessageBoxException(MessageBoxException.Type.WARNING, Messages.getClientString("LinkService.LinkMissingTitle"));
    }
    String description = getFirstParameter(req, "artifactDescription");

    ArtifactLink link = new ArtifactLink(artifactUri, artifactTitle, description, artifactConceptUri);
    // When no privateBaseline parameter is sent, null is set, giving a link without a private
    // baseline.
    link.setPrivateBaseline(privateBaselineUri);

    return link;
  }
}
