/*
 * REST endpoint for branches under "ple"/"branch". A GET dispatches on the "method" parameter:
 * "loadScopes" returns all scopes and used dimensions for an optional item, and "loadDimension"
 * returns the dimensions and values of one scope. Any other value is rejected. A POST reads an
 * item version URI, a JSON array of dimensions and an optional configuration/part context pair,
 * then calls BranchHelper.createBranch. Helpers come from ApiFactory when the object is created.
 * ProductDefinitionException is rethrown as a message box exception.
 */
package com.ibm.relm.ple.service.dimensions;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.ple.service.Param;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.PartContext;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.relm.util.New;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;

public class BranchService extends RmpsFrontService {

    private static final Logger log = Logger.getLogger(BranchService.class);
    private final BranchHelper branchHelper = ApiFactory.branchHelper();
    private final DimensionHelper dimensionHelper = ApiFactory.dimensionHelper();

    public BranchService() {
        registerRmpsService(Method.POST, "ple", "branch");
        registerRmpsService(Method.GET, "ple", "branch");
    }

    @Override
    protected void rmpsGet(HttpRequest req, HttpResponse res) throws JfsException, RmpsRuntimeException {
        // max-age=0 marks the GET response as stale at once, so clients fetch scope and dimension
        // data again.
        res.addHeader("Cache-Control", "max-age=0"); //$NON-NLS-1$ //$NON-NLS-2$
        // Boolean.parseBoolean returns false for a missing (null) parameter and for any value
        // other than "true" in any letter case, so the flag defaults to false. Only loadScopes
        // uses it.
        boolean isConfigVersion = Boolean.parseBoolean(getOptionalParameter(req, "isConfigVersion"));

        String method = getOptionalParameter(req, "method");

        if (method != null && method.equals("loadScopes")) {
            Uri itemUri = Param.optionalUri(req, "itemUri");

            Set<String> usedScopes;
            Map<String, String[]> requestParameters = extractRequestParameters(req);
            // usedScopes may be repeated in the request. Each value is added to a set, so
            // usedScopes=a&usedScopes=b&usedScopes=a gives {a, b}. Without the parameter, an empty
            // immutable set is used.
            if (requestParameters.containsKey("usedScopes")) {
                String[] usedScopesArray = requestParameters.get("usedScopes");
                usedScopes = New.hashSet(usedScopesArray.length);
                for (String scope : usedScopesArray) {
                    usedScopes.add(scope);
                }
            } else {
                usedScopes = Collections.emptySet();
            }
            try {
                JSONArray jsonScopes = JsonDimensions.forThreadLocale().getAllScopesAndUsedDimensions(
                        RELMConfig.sharedHttpClient(), itemUri, usedScopes, isConfigVersion);
                RestServiceUtil.sendJsonArray(res, jsonScopes);
            } catch (ProductDefinitionException e) {
                throw ExceptionMap.asMessageBoxException(e);
            }

        } else if (method != null && method.equals("loadDimension")) {
            // loadDimension requires "scope" and ignores itemUri and isConfigVersion.
            String scope = getRequiredParameter(req, "scope");
            try {
                Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> dimensionAndValueForScope = dimensionHelper
                        .getDimensionAndValueForScope(RELMConfig.sharedHttpClient(), scope);
                JSONArray jsonDimensionsAndValues = JsonDimensions.forThreadLocale()
                        .dimensionsToJsonArray(dimensionAndValueForScope);
                RestServiceUtil.sendJsonArray(res, jsonDimensionsAndValues);
            } catch (ProductDefinitionException e) {
                throw ExceptionMap.asMessageBoxException(e);
            }
        } else {
            // A missing or unknown method ends here with an IllegalArgumentException, which no
            // catch in this method maps to a message box.
            throw new IllegalArgumentException("Illegal method called for BranchService");
        }
    }

    /**
     * Creates a branch of the item version with the given dimensions, optionally in the context of a configuration part.
     */
    @Override
    protected void rmpsPost(HttpRequest req, HttpResponse res) throws JfsException, RmpsRuntimeException {
        try {
            Uri itemVersionUri = Param.requiredUri(req, "itemVersionUri");
            String dimensionsStr = getRequiredParameter(req, "dimensions");

            Uri contextConfigVersionUri = Param.optionalUri(req, "contextConfigVersionUri");
            Uri contextPartUri = Param.optionalUri(req, "contextPartUri");

            // The assert only runs when assertions are enabled. The if-chain below enforces the
            // same rule either way.
            assert (contextConfigVersionUri == null && contextPartUri == null)
                    || (contextConfigVersionUri != null && contextPartUri != null) : "Parent and part URIs must both be present or both be absent";

            PartContext partContext = null;

            if (contextConfigVersionUri == null && contextPartUri == null) {
                partContext = null;
            } else if (contextConfigVersionUri != null && contextPartUri != null) {
                partContext = new PartContext(contextConfigVersionUri, contextPartUri);
            } else {
                // Reached when exactly one context URI is given, for example contextPartUri
                // without contextConfigVersionUri.
                throw new IllegalArgumentException("Parent and part URIs must both be present or both be absent");
            }

            // "dimensions" must be a JSON array text, and each element becomes one JSONObject for
            // the dimension conversion.
            List<JSONObject> dimensionsJson = RestServiceUtil.parseJsonArray(dimensionsStr);

            // This guard avoids building the localized message when debug logging is off.
            if (log.isDebugEnabled()) {
                log.debug(Messages.getServerString("BranchService.CreatingBranchWithDimensionsX", dimensionsJson));
            }
            // The branch is created with the shared HTTP client, not a client tied to this
            // request.
            branchHelper.createBranch(RELMConfig.sharedHttpClient(), itemVersionUri, partContext, dimensionsJson);
        } catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        }
    }
}
