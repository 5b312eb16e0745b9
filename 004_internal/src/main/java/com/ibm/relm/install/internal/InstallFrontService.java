/*
 * Handles the installation POST on the relminstall path, which sets up the storage areas. The
 * constructor registers the path. The handler first runs the internal-call and admin-user checks,
 * then finalizes the configuration and reads an optional recreate flag. It then initializes the
 * storage area manager and product definitions with the request's application context. When
 * recreate is set, it also deletes the product definition storage area, rebuilds the storage
 * areas, and returns their diagnostics as plain text with status 201.
 */
package com.ibm.relm.install.internal;

import java.nio.charset.UnsupportedCharsetException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.RELMStorageAreaManager;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.relm.productdefapi.internal.StorageManagementUtils;
import com.ibm.team.jfs.app.IAppStaticContext;
import com.ibm.team.jfs.app.InitializationException;
import com.ibm.team.jfs.app.RequestParams;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;

/**
 * Front service that sets up the storage areas. Only internal REST calls
 * by a JFS admin user are accepted.
 */
public class InstallFrontService extends RmpsFrontService {

    /**
     * Single path segment, used by the constructor to register the POST handler.
     */
    private static final String INSTALL_FRONT_SERVICE = "relminstall";

    private static Log logger = LogFactory.getLog(InstallFrontService.class);


    public InstallFrontService() {

        registerRmpsService(RmpsFrontService.Method.POST, new String[] { INSTALL_FRONT_SERVICE });
    }


    /**
     * Handle the POST request to setup storage areas
     * @param httpReq the request
     * @param httpResp the reply
     */
    @Override
    public void rmpsPost(HttpRequest httpReq, HttpResponse httpResp) throws JfsException {

        // These checks run before anything changes the configuration or storage.
        checkForInternalRestCall(httpReq);
        checkForJfsAdminUser( httpReq );

        RELMConfig.setFinalized();

        // A missing parameter leaves recreate false; parseBoolean is true only for "true" in any
        // case, so "yes" or "1" also gives false.
        String recreateValue = getFirstParameter( httpReq, "recreate" );
        boolean recreate = false;
        if (recreateValue != null) {
            recreate = Boolean.parseBoolean( recreateValue );
        }

        // Initialization is enabled immediately before the manager is initialized, and that order
        // is kept.
        RELMStorageAreaManager.enableInitialize();

        RELMStorageAreaManager sam = RELMStorageAreaManager.initialize();
        try {
            if (recreate) {
                StorageManagementUtils.deletePdStorageArea();
            }

            // A ProductDefinitionException from here ends the request as a runtime exception,
            // while an InitializationException is only logged and processing goes on.
            ProductDefinitionUtils.init( httpReq.getParams(), getAppStaticContext(httpReq) );
        } catch (ProductDefinitionException e) {
            throw new RmpsRuntimeException( e );
        } catch (InitializationException e) {
            // Just report the error as a warning and continue.
            logger.warn( e.getMessage() );
        }

        // Without recreate, this method sets no entity or status on the response.
        if (recreate) {
           String[] diagnostics = sam.recreateStorageAreas();
           try {
                StringBuilder buffer = new StringBuilder();
                // Each diagnostic becomes one line, so {"a","b"} gives "a\nb\n" and an empty array
                // gives an empty body.
                for (String s: diagnostics) {
                    buffer.append( s );
                    buffer.append( '\n' );
                }
                HttpEntity reply = new StringEntity( buffer.toString(), "UTF-8" );
                httpResp.addHeader( "Content-Type", "text/plain" );
                httpResp.setEntity( reply );
                httpResp.setStatusLine( HttpVersion.HTTP_1_1, HttpStatus.SC_CREATED );
            } catch (UnsupportedCharsetException e) {
                throw new RmpsRuntimeException( e );
            }
        }
    }

    /**
     * Get the static context from the request parameters.
     *
     * @param httpReq THe http request object.
     * @return The app context if we successfully got it. Otherwise an exception
     *         is thrown.
     */
    private IAppStaticContext getAppStaticContext(HttpRequest httpReq) {

        // A missing context becomes an IllegalStateException instead of a null handed to product
        // definition init.
        IAppStaticContext appContext = RequestParams.getAppStaticContext( httpReq.getParams() );
        if (appContext == null) {
            throw new IllegalStateException("Failed to get application context");
        }

        return appContext;
    }
}
