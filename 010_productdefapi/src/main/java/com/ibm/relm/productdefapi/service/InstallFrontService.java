/*
 * Handles an admin-only POST that initializes the product definition storage, optionally deleting
 * it first. rmpsPost runs the internal-REST-call and JFS-admin checks, then probes a system-level
 * JFS client so that a missing pre-authorized user shows up as a clear 401 message. It then reads
 * the "recreate" parameter, deletes the storage area if that parameter is true, and calls
 * ProductDefinitionUtils.init with the request parameters and the application context. Init
 * failures are logged and rethrown as RmpsRuntimeException, and the request entity is consumed in
 * a finally block either way.
 */
package com.ibm.relm.productdefapi.service;

import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.relm.productdefapi.internal.StorageManagementUtils;
import com.ibm.team.jfs.app.IAppStaticContext;
import com.ibm.team.jfs.app.InitializationException;
import com.ibm.team.jfs.app.RequestParams;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsSystemBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class InstallFrontService extends RmpsFrontService {

    /**
     * Registers the install service.
     */
    public InstallFrontService() {
        registerRmpsService(Method.POST, "productdef", "install");
    }

    public void rmpsPost(HttpRequest request, HttpResponse response) throws JfsException {
        try {
            checkForInternalRestCall(request);
            checkForJfsAdminUser(request);

            IBasicJfsClient systemLevelJfsClient = JfsSystemBasicClient.create();

            try {
                // The returned entry is not used; the call only serves to raise
                // RmpsRuntimeException when the system client cannot authenticate.
                systemLevelJfsClient.getCurrentUserEntry();
            } catch (RmpsRuntimeException ex) {
                // A 401 is replaced by an exception whose message points to the pre-authorized
                // user setup, and any other status is rethrown unchanged.
                if (ex.getStatusCode() == 401) {
                    ProductDefinitionUtils.getLogger().debug(
                            "No Pre-authorized user configured.\nCheck installation guide to set up pre-authorized user for your oauth consumer");
                    throw new RmpsRuntimeException(ex.getStatusCode(),
                            "No Pre-authorized user configured. Check installation guide to set up pre-authorized user for your oauth consumer");
                }
                throw ex;
            }
            try {
                boolean recreate = false;
                String recreateVal = getFirstParameter(request, "recreate"); //$NON-NLS-1$
                if (recreateVal != null) {
                    // Boolean.parseBoolean returns true only for "true" in any case, so values
                    // such as "yes" or "1" leave recreate false and the storage untouched.
                    recreate = Boolean.parseBoolean(recreateVal);
                }

                if (recreate) {
                    // Deletion runs before init, so init starts from an empty area; if init then
                    // fails, the old storage is already gone.
                    StorageManagementUtils.deletePdStorageArea();
                }

                ProductDefinitionUtils.init(request.getParams(), getAppStaticContext(request));
            } catch (ProductDefinitionException ex) {
                try {
                    ex.log();
                    // The error is written to the response as RDF/XML before rethrowing; if that
                    // write fails, the IOException is only logged and the RmpsRuntimeException is
                    // still thrown.
                    ex.handleError(response, "application/rdf+xml");
                } catch (IOException e) {
                    new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, e.getMessage()).log();
                }
                throw new RmpsRuntimeException(ex);
            } catch (InitializationException e) {
                new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, e.getMessage()).log();
                throw new RmpsRuntimeException(e);
            }
        } finally {
            // This sits in the outer finally, so the body is consumed even when the admin or
            // internal-call checks throw.
            ProductDefinitionUtils.consumeEntity(request);
        }
    }

    private IAppStaticContext getAppStaticContext(HttpRequest request) {
        // Throws IllegalStateException instead of passing a null context into
        // ProductDefinitionUtils.init.
        IAppStaticContext ctx = RequestParams.getAppStaticContext(request.getParams());
        if (ctx == null) {
            throw new IllegalStateException("Failed to get application context");
        }
        return ctx;
    }
}
