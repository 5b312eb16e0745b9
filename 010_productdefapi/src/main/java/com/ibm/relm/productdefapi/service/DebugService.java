/*
 * Exposes an admin-only debug endpoint under productdef/debug. GET reports whether the capability
 * is on. POST runs only when the debug.service.enabled property parsed as true, and then hands the
 * request to DebugUtils inside an API operation with the shared Jazz HTTP client installed. Every
 * path consumes the request entity in a finally block.
 */
package com.ibm.relm.productdefapi.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.internal.ProductDefinitionProperties;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.relm.productdefapi.service.debug.DebugUtils;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

/**
 * Front service that enables/disables/invokes the debug service capability.
 */
public class DebugService extends RmpsFrontService {

    private static final String DISABLED_MESSAGE = "Debug service is not available.\nProperty debug.service.enabled is not set to true.";
    /**
     * Read once in the constructor, so a later change to the property has no effect on an existing
     * instance.
     */
    private boolean enabled = false;

    public DebugService() {
        registerRmpsService(RmpsFrontService.Method.GET, "productdef", "debug");
        registerRmpsService(RmpsFrontService.Method.POST, "productdef", "debug");

        String enabledValue = ProductDefinitionProperties.getInstance().getProperty(
                "debug.service.enabled");
        // Boolean.parseBoolean yields true only for "true" in any letter case, so a missing
        // property (null) or any other text leaves the service disabled.
        enabled = Boolean.parseBoolean(enabledValue);
    }

    @Override
    public void doGet(HttpRequest req, HttpResponse resp) throws RmpsRuntimeException {
        try {
            checkForJfsAdminUser(req);
            String result;
            if (enabled) {
                result = "Debug service is available.\nUse POST to specify the simple class name(s) to be\nexecuted as debug tests. Separate multiple entries\nwith newlines and/or spaces or tabs.";
            } else {
                result = DISABLED_MESSAGE;
            }
            try {
                resp.setEntity(new StringEntity(result));
            } catch (UnsupportedEncodingException e) {
                throw new RmpsRuntimeException(e);
            }
        } finally {
            ProductDefinitionUtils.consumeEntity(req);
        }
    }

    @Override
    public void doPost(HttpRequest req, HttpResponse resp) throws RmpsRuntimeException {
        try {
            checkForJfsAdminUser(req);

            if (!enabled) {
                // When disabled, POST fails with status 400 and carries the same text that GET
                // returns in that state.
                throw new RmpsRuntimeException(400, DISABLED_MESSAGE);
            } else {
                JazzHttpClient httpClient = RELMConfig.getInstance().getJazzHttpClient();
                // The client is placed in ProductDefinitionUtils for the calls below and is set
                // back to null in the matching finally, whether DebugUtils succeeds or throws.
                ProductDefinitionUtils.setHttpClient(httpClient);

                resp.setStatusCode(HttpURLConnection.HTTP_OK);
                try {
                    ProductDefinitionUtils.startApiOperation(req, httpClient, "DebugService.doPost", null);
                    try {
                        DebugUtils.doPost((HttpEntityEnclosingRequest) req, resp);
                    } finally {
                        // Paired with startApiOperation and runs even if DebugUtils throws; if
                        // startApiOperation itself throws, this block is never entered.
                        ProductDefinitionUtils.finalizeApiOperation();
                    }
                } catch (ProductDefinitionException e) {
                    // Product-definition failures become status 420 with the original message, and
                    // I/O failures are wrapped as they are.
                    throw new RmpsRuntimeException(420, e.getMessage());
                } catch (IOException e) {
                    throw new RmpsRuntimeException(e);
                } finally {
                    ProductDefinitionUtils.setHttpClient(null);
                }
            }
        } finally {
            ProductDefinitionUtils.consumeEntity(req);
        }
    }

}
