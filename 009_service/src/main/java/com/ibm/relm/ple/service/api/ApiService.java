/*
 * Serves read-only GET requests under ple/api, choosing one of three functions by the final
 * service segment. getProjects lists project areas, searchConfigurations finds configuration
 * versions by name, and getTree builds a configuration's tree. Each function gets the shared HTTP
 * client, asks ApiServiceHelper for a Jena model, and sets that model as the response entity with
 * the Turtle media type. Failures become error message boxes, and an unknown function raises a
 * RuntimeException.
 */
package com.ibm.relm.ple.service.api;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.ProjectAreasBinding;
import com.ibm.team.jfs.app.resource.entity.RdfJsonEntity;

import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

public class ApiService extends RmpsFrontService
{
    /**
     * Matched exactly and case-sensitively against the segment taken by the trailing "*" of the
     * registration.
     */
    private static final String FUNCTION_SEARCH_CONFIGURATIONS = "searchConfigurations";
    private static final String FUNCTION_GET_PROJECTS = "getProjects";
    private static final String FUNCTION_GET_TREE = "getTree";
    
    /**
     * Query parameter names; maxResults is read only by getOptionalMaxResultsParameter.
     */
    private static final String PARAMETER_ARCHIVED = "archived";
    private static final String PARAMETER_CONFIGURATION_NAME = "configurationName";
    private static final String PARAMETER_CONFIGURATION_URI = "configurationUri";
    private static final String PARAMETER_MAX_RESULTS = "maxResults";
    private static final String PARAMETER_APPLY_VARIABILITY = "applyVariability";
    private static final String PARAMETER_VERSION_ID = "versionId";
    
    private final ApiServiceHelper apiServiceHelper = ApiFactory.apiServiceHelper();

    public ApiService()
    {
        // The "*" lets one registration cover every function name, for example ple/api/getTree.
        registerRmpsService( Method.GET, new String[] { "ple", "api", "*" } );
    }

    @Override
    protected void rmpsGet( HttpRequest request, HttpResponse response)
    {
        String function = getLastServiceSegment( request );

        // Comparisons call equals on the segment, so a request with no segment cannot match any
        // branch.
        if ( function.equals( FUNCTION_GET_PROJECTS ) )
        {
            try
            {
                String archived = getOptionalParameter( request, PARAMETER_ARCHIVED );
                // A missing value gives false, and parseBoolean accepts "true" in any case, so
                // "TRUE" includes archived projects.
                boolean getArchived = (archived == null)? false : Boolean.parseBoolean( archived );
                HttpClient httpClient = RELMConfig.sharedHttpClient();
                // The same archived flag drives both the lookup and the model build, so the
                // results and the model agree.
                Map<Uri, ProjectAreasBinding.ProjectArea> projectAreas = apiServiceHelper.getProjectAreas( httpClient, getArchived );
                Model resultModel = apiServiceHelper.createModelForProjectAreaResults( projectAreas, getArchived );
                
                // The model is sent with the Turtle media type and an empty string as the second
                // argument.
                RdfJsonEntity rdfEntity = new RdfJsonEntity(resultModel, "", "application/x-turtle", null);
                response.setEntity( rdfEntity );
            }
            catch(Exception e)
            {
                // Any failure in this branch, runtime errors included, is reported with the same
                // generic message and keeps the cause attached.
                throw new MessageBoxException( MessageBoxException.Type.ERROR, Messages.getClientString( "ApiService.FailedToGetProjects" ), e );
            }
        }
        else if ( function.equals( FUNCTION_SEARCH_CONFIGURATIONS ) )
        {
            String configurationName = getFirstParameter( request, PARAMETER_CONFIGURATION_NAME );
            String specifiedVersion = getOptionalParameter( request, PARAMETER_VERSION_ID );
            
            // The name check sits outside the try, so its specific missing-parameter message is
            // not replaced by the generic search failure.
            if ( configurationName == null || configurationName.isEmpty() )
            {
                throw new MessageBoxException( MessageBoxException.Type.ERROR, Messages.getClientString( "ApiService.MissingParameterX", PARAMETER_CONFIGURATION_NAME ) );
            }
            
            try
            {
                HttpClient httpClient = RELMConfig.sharedHttpClient();
                // Returns configuration URIs mapped to float values. The model builder then uses
                // these together with the optional versionId.
                Map<Uri, Float> configurationUris = apiServiceHelper.searchConfigurationVersions( httpClient, configurationName );
                Model resultModel = apiServiceHelper.createModelForSearchConfigurationResults( httpClient, configurationUris, specifiedVersion );
                
                RdfJsonEntity rdfEntity = new RdfJsonEntity(resultModel, "", "application/x-turtle", null);
                response.setEntity( rdfEntity );
            }
            catch (ProductDefinitionException e)
            {
                // Caught before the general handler so the API's own localized text reaches the
                // user.
                throw new MessageBoxException( MessageBoxException.Type.ERROR, e.getLocalizedMessage(), e );
            }
            catch (Exception e)
            {
                // Any other failure falls back to the generic search message.
                throw new MessageBoxException( MessageBoxException.Type.ERROR, Messages.getClientString( "ApiService.FailedToSearchConfigurations" ), e );
            }
        }
        else if ( function.equals( FUNCTION_GET_TREE ) )
        {
            String configurationUri = getOptionalParameter( request, PARAMETER_CONFIGURATION_URI );
            // parseBoolean treats a missing parameter as false, so variability is applied only on
            // an explicit "true".
            boolean applyVariability = Boolean.parseBoolean( getOptionalParameter( request, PARAMETER_APPLY_VARIABILITY ) );
            
            // The URI is optional to read but required here, and it is checked before the try for
            // the same reason as the search name.
            if ( configurationUri == null || configurationUri.isEmpty() )
            {
                throw new MessageBoxException( MessageBoxException.Type.ERROR, Messages.getClientString( "ApiService.MissingParameterX", PARAMETER_CONFIGURATION_URI ) );
            }
            
            try
            {
                HttpClient httpClient = RELMConfig.sharedHttpClient();
                // The URI string and the flag go straight to the helper, which builds the whole
                // tree model.
                Model treeModel = apiServiceHelper.createTreeModelForConfiguration( httpClient, configurationUri, applyVariability );
                RdfJsonEntity rdfEntity = new RdfJsonEntity(treeModel, "", "application/x-turtle", null);
                response.setEntity( rdfEntity );
            }
            catch(Exception e)
            {
                throw new MessageBoxException( MessageBoxException.Type.ERROR, Messages.getClientString( "ApiService.FailedToGetTree" ), e );
            }
        }
        else
        {
            // Unknown names fail here with the name included, for example "Unsupported function
            // getFoo".
            throw new RuntimeException( "Unsupported function " + function );
        }
    }
    
    /**
     * Returns the integer value of the maxResults parameter, or -1 if
     * it is missing or can't be parsed.
     *
     * @param request
     * @return
     */
    private int getOptionalMaxResultsParameter( HttpRequest request )
    {
        final String maxResultsString = getOptionalParameter( request, PARAMETER_MAX_RESULTS );
        
        try
        {
            // Integer.parseInt throws NumberFormatException for null too, so a missing value,
            // "abc" or "2.5" all fall through to -1, while "25" returns 25.
            return Integer.parseInt( maxResultsString );
        }
        catch( NumberFormatException e )
        {
            // if anything goes wrong, just return -1
        }
        
        return -1;
    }

}
