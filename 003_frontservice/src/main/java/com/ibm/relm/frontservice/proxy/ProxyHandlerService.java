/*
 * Forwards GET, POST and PUT calls of the "processProxy" service to a target taken from the
 * request's "uri" parameter. Each handler builds a JFS client from the incoming request and
 * validates the target through getProxyUri. It then executes the matching JFS request with "*",
 * copies the result into the outgoing response through JfsUtil.setResponse, and releases the JFS
 * response in a finally block. A target is accepted only if it contains the project-areas path and
 * sits on the same scheme, host and port as the configured project-areas URL or context root.
 */
package com.ibm.relm.frontservice.proxy;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.JfsUtil;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsGetRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsPostRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsPutRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Front service handler for generic proxy requests.
 * 
 * The target is passed in the "uri" request parameter and must contain the process
 * (project areas) URL.
 * 
 */
public class ProxyHandlerService extends RmpsFrontService {

    final static private String PROCESS_PROXY_FRONT_SERVICE = "processProxy";
    

    public ProxyHandlerService() {
        // Only these three methods are registered for the service name here.
        registerRmpsService(Method.GET, PROCESS_PROXY_FRONT_SERVICE);
        registerRmpsService(Method.POST, PROCESS_PROXY_FRONT_SERVICE);
        registerRmpsService(Method.PUT, PROCESS_PROXY_FRONT_SERVICE);
     }

    @Override
    protected void rmpsGet(HttpRequest hr, HttpResponse response) throws JfsException, RmpsRuntimeException
    {
        IBasicJfsClient oJfsClient = JfsBasicClient.create( hr );
        // Starts as null so the finally block still has a value to pass when execute or
        // getProxyUri throws first.
        JfsResponse jfsResponse = null;
        try   
        {                         
            jfsResponse = oJfsClient.execute(new JfsGetRequest(getProxyUri(hr, response), "*"));
            JfsUtil.setResponse(response, jfsResponse);
        } 
        catch ( Exception e )
        {
            // Every failure here, including an RmpsRuntimeException already raised by getProxyUri,
            // is wrapped in a new RmpsRuntimeException.
            throw new RmpsRuntimeException( e );
        }
        finally
        {
            oJfsClient.releaseResponse( jfsResponse );
        }
    }

    @Override
    protected void rmpsPost(HttpRequest hr, HttpResponse response) throws JfsException, RmpsRuntimeException
    {
        IBasicJfsClient oJfsClient = JfsBasicClient.create( hr );
        JfsResponse jfsResponse = null;
        try   
        {               
            jfsResponse = oJfsClient.execute(new JfsPostRequest(getProxyUri(hr, response), "*", null));
            JfsUtil.setResponse(response, jfsResponse);
        }
        catch (UnsupportedEncodingException e)
        {
            // Only this checked exception is wrapped; JfsException and runtime exceptions
            // propagate unchanged.
            throw new RmpsRuntimeException( e );
        }
        finally
        {
            oJfsClient.releaseResponse( jfsResponse );
        }
    }

    @Override
    protected void rmpsPut(HttpRequest hr, HttpResponse response) throws JfsException, RmpsRuntimeException
    {
        IBasicJfsClient oJfsClient = JfsBasicClient.create( hr );
        JfsResponse jfsResponse = null;
        try   
        {
            // Sits outside the inner try, so failures from getProxyUri and execute propagate as
            // thrown; only setResponse failures are wrapped.
            jfsResponse = oJfsClient.execute(new JfsPutRequest(getProxyUri(hr, response), "*"));
            try {
                JfsUtil.setResponse(response, jfsResponse);
            } catch (Exception e) {
                throw new RmpsRuntimeException( e );
            }
        }
        finally
        {
            oJfsClient.releaseResponse( jfsResponse );
        }
    }

    /**
     * @param hr 
     * @param response 
     * @return The URI of the resource indicated by the request 
     * @throws RmpsRuntimeException 
     */
    private String getProxyUri(HttpRequest hr, HttpResponse response) 
    {
        RELMConfig config = RELMConfig.getInstance(hr, response);
        
        String jtsContextRoot = config.getViewletServiceRootUrl();
        String jfsProjectAreasUrl = config.getProjectAreasServiceUrl();

        // Strip off the context root from the jfsProjectAreasUrl e.g. http://{host}:{port}/ccm/oslc/projects is Context Root + {jpUrlSuffix}
        String projectAreasUrlSuffix = jfsProjectAreasUrl;
        if (jtsContextRoot != null && jtsContextRoot.length() > 0 &&
            jfsProjectAreasUrl.startsWith(jtsContextRoot) ) {
              projectAreasUrlSuffix = jfsProjectAreasUrl.substring(jtsContextRoot.length());
        }

        // Parameter values are string arrays and only the first is used; a missing "uri" parameter
        // gives status 500.
        String[] uri_params = (String[]) extractRequestParameters( hr ).get( "uri" );
        if( uri_params == null ) {
            throw new RmpsRuntimeException(500, "No proxy URI specified");
        }

        String uri = uri_params[0];

        if (null != uri && uri.contains(projectAreasUrlSuffix) &&
            (isSameServer(uri, jfsProjectAreasUrl) || isSameServer(uri, jtsContextRoot))) {
          return uri;
        }
        else {
          throw new RmpsRuntimeException(500, "[ " + uri + " ]" + "is Invalid Proxy URI; it must contain process URI: " + projectAreasUrlSuffix);
        }
   
    }

    /**
     * Compares scheme and host ignoring case, plus effective ports. It returns false for a null or
     * empty base, unparsable input, or a URI lacking a scheme or host, such as a relative path.
     */
    private static boolean isSameServer(String target, String base) {
        if (target == null || base == null || base.length() == 0) {
            return false;
        }
        URI targetUri;
        URI baseUri;
        try {
            targetUri = new URI(target);
            baseUri = new URI(base);
        } catch (URISyntaxException e) {
            return false;
        }
        String scheme = targetUri.getScheme();
        String host = targetUri.getHost();
        if (scheme == null || host == null || baseUri.getScheme() == null || baseUri.getHost() == null) {
            return false;
        }
        return scheme.equalsIgnoreCase(baseUri.getScheme())
            && host.equalsIgnoreCase(baseUri.getHost())
            && effectivePort(targetUri) == effectivePort(baseUri);
    }

    private static int effectivePort(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

}
