/*
 * Handles a POST that updates a site's properties. After the CSRF check it parses a JSON object of
 * properties to save, a JSON array of property names to delete, and the site. It passes them, with
 * a fresh resource cache, to the property helper. The method itself writes nothing to the
 * response.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.helper.PropertyHelper;
import com.ibm.relm.ple.service.helper.Site;
import com.ibm.relm.productdefapi.AdditionalCacheContent;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/** 
 * Used to update the properties of a site.
 */
public class UpdatePropertiesService extends RmpsFrontService
{
    private final PropertyHelper propertyHelper = ApiFactory.propertyHelper();

    @Override
    protected void rmpsPost( HttpRequest request, HttpResponse response )
            throws JfsException, RmpsRuntimeException
    {
        preventCSRF( request );

        // All three parameters are required: saves arrive as name-value pairs such as {"a":"1"},
        // and deletes as names such as ["b"].
        Map<String, String> saveProperties      = RestServiceUtil.parseJsonObject( getRequiredParameter( request, "saveProperties" ) );
        List<String>        deleteProperties    = RestServiceUtil.parseJsonArray( getRequiredParameter( request, "deleteProperties" ) );
        Site                site                = Site.siteFromJson( getRequiredParameter( request, "site" ) );

        // A new cache per request keeps results from crossing between requests, and it is set to
        // also collect Jazz user info.
        ResourceCache resourceCache = new ResourceCache();
        resourceCache.setAdditionalContent( Collections.singleton( AdditionalCacheContent.JAZZ_USER_INFO ) );

        // The helper works on the site's optional part context rather than on the site itself.
        propertyHelper.updateProperties( RELMConfig.sharedHttpClient(), site.getOptionalPartContext(), saveProperties, deleteProperties, resourceCache );
    }
}
