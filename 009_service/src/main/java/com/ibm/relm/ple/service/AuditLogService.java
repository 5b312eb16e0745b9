/*
 * Serves a GET request that returns an item version's audit log as a JSON array. The handler
 * fetches the audit into a fresh resource cache, then reads the item version and its audit entries
 * back from that cache. A visitor-style builder turns each entry into JSON. Product definition
 * errors become message-box exceptions through the shared exception map, and I/O errors are
 * wrapped.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.helper.json.JsonAuditLogBuilder;
import com.ibm.relm.productdefapi.AdditionalCacheContent;
import com.ibm.relm.productdefapi.AuditEntry;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * REST service that delivers the audit log for a given Item Version.
 * <p>
 * HTTP arguments:
 * 
 * <pre>
 * itemVersionUri=URI of item version whose audit log is returned
 * </pre>
 */
public class AuditLogService extends RmpsFrontService {
    private final ProductDefinitionApi productApi = ApiFactory.productDefinitionApi();

    public AuditLogService() {
    	registerRmpsService(Method.GET, "ple", "audit_log");
    }

    @Override
    protected void rmpsGet(HttpRequest request, HttpResponse response)
            throws JfsException, RmpsRuntimeException {
        try {
            Uri itemVersionUri = new Uri( getFirstParameter(request, "itemVersionUri"));

            ResourceCache cache = new ResourceCache();
            // Jazz user information is requested as extra cache content before the audit is
            // fetched, and the same cache is later handed to the JSON builder.
            cache.setAdditionalContent(Collections.singleton(AdditionalCacheContent.JAZZ_USER_INFO));
            productApi.getAuditForItemVersion(RELMConfig.sharedHttpClient(), itemVersionUri, cache);
            // Reads from the cache that the previous call was given, so that call must come first.
            ItemVersionResource itemVersion = cache.getItemVersionResource(itemVersionUri);
            List<AuditEntry> audit = itemVersion.getCachedAuditEntries();

            JsonAuditLogBuilder builder = new JsonAuditLogBuilder(itemVersion, cache, ApiFactory.linkRewriter(), productApi);
            // Entries are visited in list order, and the builder collects the JSON for each one
            // until getJsonEntries is called.
            for (AuditEntry auditEntry : audit) {
                auditEntry.acceptVisitor(builder);
            }
            JSONArray jsonEntries = builder.getJsonEntries();
            response.setEntity(JSONEntity.createJSONEntity(jsonEntries));
        } catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        } catch (IOException e) {
            // Any IOException in the block, including one from building the JSON entity, is
            // rethrown as a MessageBoxException.
            throw MessageBoxException.wrap(e);
        }
    }
}
