/*
 * Handles a POST that moves tree branches to the top level. It reads the sites and, if asked,
 * removes them from their parent. It then records each site's configuration version as both a
 * recent and a favorite. It answers with JSON holding the path segment of the last version
 * handled. Only ProductDefinitionException thrown by the add step or the path-segment lookup is
 * mapped to a message box, because the removal runs before the try block.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.AddRemoveHelper;
import com.ibm.relm.ple.service.helper.FavoritesHelper;
import com.ibm.relm.ple.service.helper.RecentsHelper;
import com.ibm.relm.ple.service.helper.RemoveType;
import com.ibm.relm.ple.service.helper.Site;
import com.ibm.relm.ple.service.helper.json.JsonItemVersions;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

public class TreeTopService extends RmpsFrontService
{
    /**
     * Used only to record a failing add at debug level before the exception is rethrown.
     */
    private static final Logger log = Logger.getLogger( TreeTopService.class );

    /**
     * The helpers are fetched from ApiFactory when the service is built, and every request handled
     * by this instance shares them.
     */
    private final AddRemoveHelper addRemoveHelper        = ApiFactory.addRemoveHelper();
    private final RecentsHelper   recentsHelper          = ApiFactory.recentsHelper();
    private final FavoritesHelper favoritesHelper        = ApiFactory.favoritesHelper();
    private final JsonItemVersions jsonItemVersions = ApiFactory.jsonItemVersions();

    public TreeTopService()
    {
        // Routes only POST requests on ple/tree_top to this service.
        registerRmpsService( Method.POST, new String[] { "ple", "tree_top" } );
    }

    // move tree branch to top
    @Override
    protected void rmpsPost( HttpRequest request, HttpResponse response )
            throws JfsException, RmpsRuntimeException
    {

        // The CSRF check runs first, so a rejected request reads no parameters and changes
        // nothing.
        preventCSRF( request );

        // Boolean.valueOf gives false for a missing value or anything but "true" in any case, so
        // "TRUE" removes and "yes" or no parameter does not.
        boolean removeFromParent = Boolean.valueOf( getFirstParameter( request, "removeFromParent" ) );

        // fromSites is required, and its order matters because the last site decides the response.
        List<Site> fromSites = Site.sitesFromJson( getRequiredParameter( request, "fromSites" ) );

        JazzHttpClient client = RELMConfig.sharedHttpClient();

        if ( removeFromParent )
        {
            // Detaching happens before the add step, so the sites leave their parent before they
            // are registered at the top.
            addRemoveHelper.removeAnything( client, RemoveType.REMOVE_ONLY, fromSites );
        }
        
        try
        {
            Uri topLevelConfigVersionUri  = addToTopOfTree( client, fromSites );

            // coerse the response (which is a configuration-version uri) before converting to JSON.
            String topPathSegment   = jsonItemVersions.pathSegmentForTopLevelConfigVersionUri( topLevelConfigVersionUri );

            JSONObject pathSegmentItem = new JSONObject();
            pathSegmentItem.put("pathSegment", topPathSegment);

            RestServiceUtil.sendJsonObject( response, pathSegmentItem );
        }
        catch (ProductDefinitionException e)
        {
            // Converts the API failure into a message-box error for the client.
            throw ExceptionMap.asMessageBoxException( e );
        }
    }

    /**
     * @param httpClient jazz http client
     * @param fromSites the source tree sites.
     * @return the new top-level configuration version.
     * @throws ProductDefinitionException 
     */
    private Uri addToTopOfTree(HttpClient httpClient, List<Site> fromSites) throws ProductDefinitionException
    {
        // Stays null when fromSites is empty, since the loop never runs.
        Uri lastConfigVersionUri = null;

        for ( Site fromSite : fromSites )
        {
            try
            {
                Uri configVersionUri    = fromSite.configVersionUri();

                recentsHelper.addRecentConfigVersion( httpClient, configVersionUri );
                favoritesHelper.addFavoriteConfiguration( httpClient, configVersionUri );

                // Overwritten on each pass, so for sites A then B the method returns B's version
                // URI.
                lastConfigVersionUri = configVersionUri;
            }
            catch ( ProductDefinitionException e )
            {
                // Rethrowing stops the loop at the first failing site, and the sites already
                // processed stay in recents and favorites.
                log.debug( e.getMessage(), e );
                throw e;
            }
        }

        return lastConfigVersionUri;
    }

}
