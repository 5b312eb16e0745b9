/*
 * Imports RDF content posted by an admin user through the product definition API. POST wraps the
 * body as an RDF entity, builds import options from an optional header and runs the import with
 * the shared Jazz HTTP client installed in ProductDefinitionUtils. It replies with the URIs of the
 * imported root item versions as UTF-8 text. GET returns only a usage text, progress is logged at
 * trace level, and every path consumes the request entity in a finally block.
 */
package com.ibm.relm.productdefapi.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.productdefapi.ImportOptions;
import com.ibm.relm.productdefapi.ImportStatistics;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProgressEvent;
import com.ibm.relm.productdefapi.ProgressListener;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.resource.entity.RdfJsonEntity;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.MessageFormat;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;

/**
 * Front service for supporting server-to-server import to remote server.
 */
public class ImportService extends RmpsFrontService implements ProgressListener {

    public ImportService() {
        registerRmpsService(RmpsFrontService.Method.GET, "productdef", "import");
        registerRmpsService(RmpsFrontService.Method.POST, "productdef", "import");
    }

    @Override
    protected void rmpsGet(HttpRequest req, HttpResponse resp) throws RmpsRuntimeException {
        try {
            resp.setStatusCode(HttpURLConnection.HTTP_OK);
            try {
                resp.setEntity(new StringEntity(
                        "Import service is available to JFS admin users.\nUse POST with a body that has valid RDF content\nand a content type header for a supported RDF\nmedia type."));
            } catch (UnsupportedEncodingException e) {
                throw new RmpsRuntimeException(e);
            }
        } finally {
            ProductDefinitionUtils.consumeEntity(req);
        }
    }

    @Override
    public void doPost(HttpRequest req, HttpResponse resp) throws RmpsRuntimeException, IOException {
        try {
            checkForJfsAdminUser(req);

            JazzHttpClient httpClient = RELMConfig.getInstance().getJazzHttpClient();
            ProductDefinitionUtils.setHttpClient(httpClient);

            // Status 200 is set before the import, and failures surface as thrown exceptions
            // instead.
            resp.setStatusCode(HttpURLConnection.HTTP_OK);
            ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();

            try {
                HttpEntity entity = ((HttpEntityEnclosingRequest) req).getEntity();
                // The request entity is wrapped together with the "application/rdf+xml" type
                // string, and the model it yields is what the import below reads.
                RdfJsonEntity rdfJsonEntity = new RdfJsonEntity(entity, "application/rdf+xml");

                ImportOptions importOptions = new ImportOptions();

                // there may be a header which says generate new identifiers
                Header generateNewIdentifiersHeader = req.getFirstHeader("generateNewIdentifiers");
                // Without the header the options keep their defaults. With it, Boolean.valueOf
                // gives true only for "true" in any letter case, so values such as "yes" or "1"
                // turn generation off.
                if (generateNewIdentifiersHeader != null) {
                    importOptions.setGenerateNewIdentifiers(Boolean.valueOf(generateNewIdentifiersHeader.getValue()));
                }

                // This service is passed as the listener, so import progress arrives in
                // notifyProgress.
                ImportStatistics statistics = pdApi.importConfigurationVersionFromModel(httpClient, rdfJsonEntity.getModel(),
                        importOptions, this);
                StringBuilder result = new StringBuilder();
                result.append("Imported root item versions:\n");
                // Example: two imported versions give "Imported root item versions:\n" followed by
                // each URI string on its own line.
                for (Uri uri : statistics.getImportedConfigurationVersionUris()) {
                    result.append(uri.asUriString()).append('\n');
                }
                resp.setEntity(new StringEntity(result.toString(), "UTF-8"));
            } catch (ProductDefinitionException e) {
                // Import failures map to status 420 with the exception's message, and an
                // unsupported encoding is wrapped unchanged.
                throw new RmpsRuntimeException(420, e.getMessage());
            } catch (UnsupportedEncodingException e) {
                throw new RmpsRuntimeException(e);
            }
        } finally {
            ProductDefinitionUtils.consumeEntity(req);
        }
    }

    @Override
    public void notifyProgress(ProgressEvent event) {
        Logger logger = ProductDefinitionUtils.getLogger();
        // Logged at trace level only, so progress shows only when trace logging is enabled for
        // this logger.
        logger.trace(MessageFormat.format("Import {0}%", event.getPercentComplete()));
    }

}
