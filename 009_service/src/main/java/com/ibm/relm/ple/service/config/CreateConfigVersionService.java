/*
 * Handles a POST that creates a configuration version and replies with it as a JSON path-segment
 * item. If the request carries a "replaceItemVersionSite" that parses to a site, the new version
 * replaces the item version at that site. Otherwise it is built from a required title, optional
 * parent configuration-version and item-version URIs, and a required JSON array of dimension
 * values. Either branch yields a ConfigBinding, and its part and version make up the response.
 * Product-definition failures are turned into message-box exceptions.
 */
package com.ibm.relm.ple.service.config;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.ple.service.Param;
import com.ibm.relm.ple.service.dimensions.DimensionHelper;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.ConfigBinding;
import com.ibm.relm.ple.service.helper.CreateHelper;
import com.ibm.relm.ple.service.helper.Site;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.json.JSONObject;

import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class CreateConfigVersionService extends RmpsFrontService {

    /**
     * Each helper is fetched from ApiFactory once per service instance and reused across requests.
     */
    private final DimensionHelper dimensionHelper = ApiFactory.dimensionHelper();
    private final JsonItemVersions jsonItemVersions = ApiFactory.jsonItemVersions();
    private final CreateHelper createHelper = ApiFactory.createHelper();

    @Override
    public void rmpsPost(HttpRequest request, HttpResponse response) {
        // The parsed site alone picks the branch; when it is null, the title, URI and dimension
        // parameters are read instead.
        Site replaceItemVersionSite = Site.siteFromJson(getFirstParameter(request, "replaceItemVersionSite"));
        JazzHttpClient client = RELMConfig.sharedHttpClient();
        try {
            ConfigBinding configBinding;
            if (replaceItemVersionSite != null) {
                // This branch reads no title or dimensions, so a replace request need not send
                // them.
                configBinding = createHelper.createConfigVersionReplacingItemVersion(client, replaceItemVersionSite);
            } else {
                String title = getRequiredParameter(request, "title");
                Uri parentConfigurationVersionUri = Param.optionalUri(request, "configVersionUri");
                Uri parentItemVersionUri = Param.optionalUri(request, "itemVersionUri");
                String jsonDimensions = getRequiredParameter(request, "dimensions");
                // The JSON array is parsed first, then resolved through the client into one chosen
                // enumeration value per dimension.
                Map<VvcDimensionResource,VvcEnumerationValueResource> dimensionsToValues =
                        dimensionHelper.jsonDimensionsToResourceMap(client, RestServiceUtil.parseJsonArray(jsonDimensions));
                configBinding = createHelper.createConfigVersion(client, parentConfigurationVersionUri, parentItemVersionUri,
                        title, dimensionsToValues);
            }
            // Both branches meet here, so the response has the same shape whichever path created
            // the version.
            JSONObject pathSegmentItem = jsonItemVersions.configVersionAsPathSegmentItem(
                    configBinding.part, configBinding.configVersion);
            RestServiceUtil.sendJsonObject(response, pathSegmentItem);
        } catch (ProductDefinitionException e) {
            // Only ProductDefinitionException is mapped to a message box; any other exception
            // leaves the method unchanged.
            throw ExceptionMap.asMessageBoxException(e);
        }
    }

}
