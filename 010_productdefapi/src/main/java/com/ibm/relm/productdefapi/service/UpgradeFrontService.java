/*
 * Exposes the productdef "upgrade" endpoint: GET reports the current upgrade information, while
 * PUT and POST start an upgrade after an admin-user check. GET temporarily swaps the thread's HTTP
 * context for the admin one and brackets its work between startApiOperation and
 * finalizeApiOperation. Every handler consumes the request entity in a finally block, and
 * ProductDefinitionException is rethrown as RmpsRuntimeException carrying only its message.
 */
package com.ibm.relm.productdefapi.service;

import java.nio.charset.UnsupportedCharsetException;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.relm.productdefapi.internal.UpgradeThread;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

public class UpgradeFrontService extends RmpsFrontService {
    
    public UpgradeFrontService() {
        
        // Registers GET, PUT and POST on the same productdef/upgrade path, each handled by the
        // matching rmps override below.
        registerRmpsService(Method.GET, "productdef", "upgrade");
        registerRmpsService(Method.PUT, "productdef", "upgrade");
        registerRmpsService(Method.POST, "productdef", "upgrade");
    }

    @Override
    public void rmpsGet(HttpRequest request, HttpResponse response)
            throws JfsException {
        try {
            // Override the test user
            HttpContext jfsAdminUserContext = ThreadContext.get();
            ThreadContext.set(ProductDefinitionUtils.getAdminHttpContext());
            HttpClient client = ProductDefinitionUtils.getAdminHttpClient();
            try {
                // Every successful start is paired with finalizeApiOperation in the nested
                // finally, so the operation is closed even when building the response fails.
                ProductDefinitionUtils.startApiOperation(client, "UpgradeFrontService.doGet", null);
                try {
                    // The upgrade information is serialized with toString and sent as a UTF-8 body
                    // with status 200.
                    response.setEntity(new StringEntity(UpgradeThread.getUpgradeInfo().toString(), "UTF-8"));
                    response.setStatusCode(200);
                } finally {
                    ProductDefinitionUtils.finalizeApiOperation();
                }
            } catch (ProductDefinitionException e) {
                throw new RmpsRuntimeException(e.getMessage());
            } catch (UnsupportedCharsetException e) {
                throw new RmpsRuntimeException(e);
            } finally {
                ThreadContext.set(jfsAdminUserContext);
            }

        }
        finally {
            // Runs after the context has been restored, even if an exception escaped, so the
            // request body is always consumed.
            ProductDefinitionUtils.consumeEntity(request);
        }
    }

    @Override
    public void rmpsPut(HttpRequest request, HttpResponse response)
            throws JfsException {
        try {
            // The admin check comes before startUpgrade, so the upgrade is reached only after the
            // check returns; PUT and POST differ only in the flag passed.
            checkForJfsAdminUser(request);
            UpgradeThread.startUpgrade(false);
        } catch (ProductDefinitionException e) {
            throw new RmpsRuntimeException(e.getMessage());
        }
        finally {
            ProductDefinitionUtils.consumeEntity(request);
        }

    }

    @Override
    public void rmpsPost(HttpRequest request, HttpResponse response)
            throws JfsException {
        try {
            checkForJfsAdminUser(request);
            UpgradeThread.startUpgrade(true);
        } catch (ProductDefinitionException e) {
            throw new RmpsRuntimeException(e.getMessage());
        }
        finally {
            ProductDefinitionUtils.consumeEntity(request);
        }

    }

}
