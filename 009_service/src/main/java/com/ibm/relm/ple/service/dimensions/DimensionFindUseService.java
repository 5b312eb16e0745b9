/*
 * GET endpoint "ple"/"dimension_find_use" that returns, as a JSON array, the item versions and
 * configuration versions using any of the given dimensions. The "dimensionUris" parameter is
 * parsed as a JSON array of strings, and FindUseHelper runs the search. JsonItemVersions then
 * renders each result with system properties only and without children.
 */
package com.ibm.relm.ple.service.dimensions;

import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.FindUseHelper;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class DimensionFindUseService extends RmpsFrontService {
    final FindUseHelper findUseHelper;
    final JsonItemVersions jsonItemVersions;

    public DimensionFindUseService() {
        findUseHelper = ApiFactory.findUseHelper();
        jsonItemVersions = ApiFactory.jsonItemVersions();

        registerRmpsService(Method.GET, "ple", "dimension_find_use");
    }

    @Override
    protected void rmpsGet(HttpRequest req, HttpResponse res) throws JfsException, RmpsRuntimeException {
        try {
            List<String> dimensionUris = RestServiceUtil.parseJsonArray(getRequiredParameter(req, "dimensionUris"));

            // The same cache instance is passed to both the search and the JSON rendering.
            ResourceCache cache = new ResourceCache();
            Set<AbstractVersionedResource> resourceVersions = findUseHelper
                    .findUseOfDimensionByItemVersionsAndConfigVersions(dimensionUris, cache);

            JSONArray jsonTips = jsonItemVersions.resourceVersionsAsJsonItemsNoChildren(resourceVersions,
                    JsonItemVersions.IncludeProperties.SYSTEM_ONLY, cache);
            res.setEntity(JSONEntity.createJSONEntity(jsonTips));
        } catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        } catch (IOException e) {
            // An IOException is wrapped in an unchecked RuntimeException rather than mapped to a
            // message box like ProductDefinitionException.
            throw new RuntimeException(e);
        }
    }

}
