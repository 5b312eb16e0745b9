/*
 * Handles a POST that refreshes the bindings of the configuration version named by
 * configVersionUri. It then purges the cached product-local dimension item titles and answers with
 * {"needsRefresh": true|false}, carrying the helper's result.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.helper.ConfigVersionHelper;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.json.JSONObject;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Refreshes the bindings of a configuration version.
 */
public class VvcRefreshService extends RmpsFrontService
{
    private final ConfigVersionHelper configVersionHelper = ApiFactory.configVersionHelper();

    @Override
    public void doPost( HttpRequest request, HttpResponse response )
            throws IOException
    {
        // configVersionUri is mandatory and is read directly as a Uri.
        Uri configVersionUri = Param.requiredUri( request, "configVersionUri" );

        // This result is passed back to the caller as needsRefresh.
        boolean needsRefresh = configVersionHelper.refreshConfigurationVersionBindings( configVersionUri );

        // clear the cached item titles
        ApiFactory.branchHelper().productLocalDimensionItemTitleCache().purgeAll();

        JSONObject result = new JSONObject();
        // Boxing with Boolean.valueOf makes the JSON value a real boolean rather than a string.
        result.put( "needsRefresh", Boolean.valueOf( needsRefresh ) );
        RestServiceUtil.sendJsonObject( response, result );
    }
}
