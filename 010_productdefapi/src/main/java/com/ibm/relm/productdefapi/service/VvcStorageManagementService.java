/*
 * Offers an admin-only productdef "vvcstoragemanagement" endpoint for creating and deleting
 * storage areas of a mock VVC backend, and for reporting which kind of VVC services are
 * configured. The whole endpoint is gated by one property that is read once when the service is
 * built. POST and DELETE swap in the admin HTTP context, run inside a
 * startApiOperation/finalizeApiOperation pair, act only when the configured services are a
 * MockVvcServices instance, and restore the saved context afterwards. Each handler consumes the
 * request entity in an outer finally.
 */
package com.ibm.relm.productdefapi.service;

import java.nio.charset.UnsupportedCharsetException;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.internal.IVvcServices;
import com.ibm.relm.productdefapi.internal.MockVvcServices;
import com.ibm.relm.productdefapi.internal.ProductDefinitionProperties;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

public class VvcStorageManagementService extends RmpsFrontService {

    /**
     * Sent as the GET body when the service is off, and as the message of the 400 error raised by
     * POST and DELETE.
     */
    private static final String DISABLED_MESSAGE =
        "VVC storage management service is not available.\n" +
        "Property mock.vvc.storagemanagement.service.enabled" +
            " is not set to true.";

    /**
     * Set once in the constructor, so a change to the property takes effect only when a new
     * service instance is created.
     */
    private boolean enabled;

    /**
     * Create the VVC storage management service.
     */
    public VvcStorageManagementService() {
        registerRmpsService(Method.GET, "productdef", "vvcstoragemanagement");
        registerRmpsService(Method.POST, "productdef", "vvcstoragemanagement");
        registerRmpsService(Method.DELETE, "productdef", "vvcstoragemanagement");
        
        String enabledString = ProductDefinitionProperties.getInstance().getProperty("mock.vvc.storagemanagement.service.enabled");
        // parseBoolean is true only for "true" in any letter case; a missing property (null) or
        // any other text leaves the service disabled.
        enabled = Boolean.parseBoolean(enabledString);
    }
    
    /**
     * Return status of VVC storage management service.
     */
    @Override
    public void doGet(HttpRequest request, HttpResponse response) throws RmpsRuntimeException {
        try {
            checkForJfsAdminUser(request);
            String statusMessage;
            // Only the enabled path looks up the services and sets status 200; the disabled path
            // sets just the body.
            if (enabled) {
                IVvcServices services = null;
                try {
                    services = ProductDefinitionUtils.getVvcServices();
                } catch (ProductDefinitionException e) {
                    e.log();
                    throw new RmpsRuntimeException(e.getMessage());
                }
                response.setStatusCode(200);
                // Three outcomes: a null lookup means nothing is configured, a MockVvcServices
                // instance is the mock, and any other implementation is reported as real.
                if (services == null) {
                    statusMessage = "No VVC services have been configured.";
                } else {
                    if (services instanceof MockVvcServices) {
                        statusMessage = "Mock VVC services have been configured.";
                    } else {
                        statusMessage = "Real VVC services have been configured and\n" +
                                        "cannot be access with this service.";
                    }
                }
            } else {
                statusMessage = DISABLED_MESSAGE;
            }
            // Reached on every branch, so each GET that gets past the admin check ends with a
            // plain-text UTF-8 status message.
            try {
                response.setEntity(new StringEntity(statusMessage, "UTF-8"));
            } catch (UnsupportedCharsetException e) {
                throw new RmpsRuntimeException(e);
            }

        } finally {
            ProductDefinitionUtils.consumeEntity(request);
        }
    }
    
    /**
     * Create the mock VVC storage areas.
     */
    @Override
    public void doPost(HttpRequest request, HttpResponse response) throws RmpsRuntimeException {
        try {
            checkForJfsAdminUser(request);
            // Rejected before the context swap, so a disabled service never touches ThreadContext
            // or starts an API operation.
            if (!enabled) {
                throw new RmpsRuntimeException(400, DISABLED_MESSAGE);
            }
            
            // Override the test user
            HttpContext adminContext = ThreadContext.get();
            // The thread's context is replaced with the admin context; the saved one is put back
            // in the finally block at the end of the inner try.
            ThreadContext.set(ProductDefinitionUtils.getAdminHttpContext());
            HttpClient client = ProductDefinitionUtils.getAdminHttpClient();
            try {
                ProductDefinitionUtils.startApiOperation(client, "VvcStorageManagementService.doPost", null);
                try {
                    IVvcServices services = ProductDefinitionUtils.getVvcServices();
                    // instanceof is also false for a null lookup, so both "no services" and real
                    // services end in the 400 below.
                    if (services instanceof MockVvcServices) {
                        int numberCreated = ((MockVvcServices) services).createStorageAreas();
                        // The choice pattern picks the wording by count: 0 gives "No VVC storage
                        // areas were created.", 1 gives "One VVC storage area was created.", and 5
                        // gives "5 VVC storage areas were created." because the 2# branch covers
                        // every value from 2 up.
                        String message =
                            MessageFormat.format(
                                "{0,choice,0#No VVC storage areas were created|1#One VVC storage area was created|2#{0} VVC storage areas were created}.",
                                numberCreated);
                        response.setEntity(new StringEntity(message, "UTF-8"));

                    } else {
                        // The surrounding finally blocks still finalize the API operation and
                        // restore the saved context before this error leaves the method.
                        throw new RmpsRuntimeException(400, "Service can only be used with a mock VVC.");
                    }
                } finally {
                    ProductDefinitionUtils.finalizeApiOperation();
                }
            } catch (ProductDefinitionException e) {
                throw new RmpsRuntimeException(e.getMessage());
            } catch (UnsupportedCharsetException e) {
                throw new RmpsRuntimeException(e);
            } finally {
                ThreadContext.set(adminContext);
            }
        } finally {
            ProductDefinitionUtils.consumeEntity(request);
        }
    }

    /**
     * Delete the mock VVC storage areas.
     */
    @Override
    public void doDelete(HttpRequest request, HttpResponse response) throws RmpsRuntimeException {

        try {
            checkForJfsAdminUser(request);
            // The enabled check is inverted compared with POST, but the outcome is the same: a
            // disabled service gets a 400 with DISABLED_MESSAGE and no context change.
            if (enabled) {
                // Override the test user
                HttpContext adminContext = ThreadContext.get();
                ThreadContext.set(ProductDefinitionUtils.getAdminHttpContext());
                HttpClient client = ProductDefinitionUtils.getAdminHttpClient();
                try {
                    ProductDefinitionUtils.startApiOperation(client, "VvcStorageManagementService.doDelete", null);
                    try {
                        IVvcServices services = ProductDefinitionUtils.getVvcServices();
                        if (services instanceof MockVvcServices) {
                            ((MockVvcServices) services).deleteStorageAreas();
                            response.setEntity(new StringEntity("VVC storage areas deleted.", "UTF-8"));

                        } else {
                            throw new RmpsRuntimeException(400, "Service can only be used with a mock VVC.");
                        }
                    } finally {
                        ProductDefinitionUtils.finalizeApiOperation();
                    }
                } catch (ProductDefinitionException e) {
                    throw new RmpsRuntimeException(e.getMessage());
                } catch (UnsupportedCharsetException e) {
                    throw new RmpsRuntimeException(e);
                } finally {
                    ThreadContext.set(adminContext);
                    // Unlike POST, DELETE also sets the HttpClient held by ProductDefinitionUtils
                    // to null after restoring the context.
                    ProductDefinitionUtils.setHttpClient(null);
                }
    
            } else {
                throw new RmpsRuntimeException(400, DISABLED_MESSAGE);
            }
        } finally {
            ProductDefinitionUtils.consumeEntity(request);
        }
    }
}
