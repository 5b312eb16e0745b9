/*
 * Exports one configuration version for admin users. POST reads exactly one URI from the body and
 * asks the product definition API for its export model. It then rewrites the model's URIs to
 * absolute ones against the request URI and returns the model as RDF in the media type chosen from
 * the Accept header. GET only returns a usage text. The class is also the progress listener for
 * the export and logs each percentage at trace level.
 */
package com.ibm.relm.productdefapi.service;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.OptionalPartContext;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProgressEvent;
import com.ibm.relm.productdefapi.ProgressListener;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.http.HttpNotAcceptableException;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.util.HttpParseUtil;
import com.ibm.team.jfs.app.http.util.MediaRange;
import com.ibm.team.jfs.app.resource.entity.RdfJsonEntity;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Service that wraps export to remote.
 */
public class ExportService extends RmpsFrontService implements ProgressListener {

    public ExportService() {
        registerRmpsService(RmpsFrontService.Method.GET, "productdef", "export");
        registerRmpsService(RmpsFrontService.Method.POST, "productdef", "export");
    }

    @Override
    protected void rmpsGet(HttpRequest req, HttpResponse resp) throws RmpsRuntimeException {
        try {
            resp.setStatusCode(HttpURLConnection.HTTP_OK);
            try {
                resp.setEntity(new StringEntity(
                        "Export service is available to JFS admin users.\nUse POST with a body that has one URI of a\nconfiguration version, and an accept header\nwith a supported RDF media type."));
            } catch (UnsupportedEncodingException e) {
                throw new RmpsRuntimeException(e);
            }
        } finally {
            ProductDefinitionUtils.consumeEntity(req);
        }
    }

    @Override
    public void doPost(HttpRequest req, HttpResponse resp) throws IOException, RmpsRuntimeException {
        try {
            checkForJfsAdminUser(req);

            JazzHttpClient httpClient = RELMConfig.getInstance().getJazzHttpClient();
            // The shared client is installed in ProductDefinitionUtils before any API call that
            // follows.
            ProductDefinitionUtils.setHttpClient(httpClient);

            // Status 200 is set up front, and any later failure is reported by throwing instead.
            resp.setStatusCode(HttpURLConnection.HTTP_OK);
            ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();

            // The body is read by casting to an entity-enclosing request, and blank lines are
            // already dropped from the returned list.
            List<Uri> configurationVersionUris = getUrisFromRequest((HttpEntityEnclosingRequest) req);
            // Example: a body of "uriA\n\nuriB" yields two URIs and fails with "Only one URI can
            // be specified.", while a body of only whitespace yields none and fails with "No URIs
            // were specified".
            if (configurationVersionUris.isEmpty()) {
                throw new RmpsRuntimeException(420, "No URIs were specified");
            } else if (configurationVersionUris.size() != 1) {
                throw new RmpsRuntimeException(420, "Only one URI can be specified.");
            }
            OptionalPartContext partContext = new OptionalPartContext(configurationVersionUris.iterator().next());

            // we need a supported, parseable RDF media range for the response content
            MediaRange preferredMedia = MediaRange.computePreferredMediaRange(RdfJsonEntity.SUPPORTED_MEDIA_RANGES, req);
            // A null preferred range means none of the supported RDF ranges fits the request, and
            // the error carries the request's Accept header value.
            if (preferredMedia == null) {
                throw new HttpNotAcceptableException(HttpParseUtil.getHeaderValue("Accept", req));
            }

            try {

                // we have only one URI for export

                Model model = pdApi
                        .getExportModelForConfigurationVersion(httpClient, partContext, this)
                        .getModel();

                // convert the model URIs to absolute ones based on the request URI
                Uri requestUri = new Uri(req.getRequestLine().getUri());
                // Relative URIs in the exported model are resolved against the URI from the
                // request line.
                model = ModelUtils.convertModelToAbsoluteUris(model, requestUri);

                // The model is serialized in the type taken from the preferred media range.
                RdfJsonEntity entity = new RdfJsonEntity(model, "", preferredMedia.getType(), null);
                resp.setEntity(entity);
            } catch (ProductDefinitionException e) {
                // Export failures map to status 420 with the exception's message.
                throw new RmpsRuntimeException(420, e.getMessage());
            }
        } finally {
            ProductDefinitionUtils.consumeEntity(req);
        }
    }

    /**
     * Splits the body on newline characters, trims each piece and keeps the non-empty ones in
     * order. StringTokenizer already skips empty pieces between consecutive newlines, and trimming
     * also strips the carriage return from CRLF lines. Parse and read failures both become status
     * 420.
     */
    private List<Uri> getUrisFromRequest(HttpEntityEnclosingRequest req) throws RmpsRuntimeException {
        try {
            List<Uri> configurationVersionUris = new ArrayList<Uri>();
            String postBody = EntityUtils.toString(req.getEntity());
            StringTokenizer st = new StringTokenizer(postBody, "\n");
            while (st.hasMoreTokens()) {
                String element = st.nextToken().trim();
                if (!element.isEmpty()) {
                    configurationVersionUris.add(new Uri(element));
                }
            }
            return configurationVersionUris;
        } catch (ParseException e) {
            throw new RmpsRuntimeException(420, e.getMessage());
        } catch (IOException e) {
            throw new RmpsRuntimeException(420, e.getMessage());
        }
    }

    @Override
    public void notifyProgress(ProgressEvent event) {
        Logger logger = ProductDefinitionUtils.getLogger();
        // Example: a completion value of 50 logs "Export 50%".
        logger.trace(MessageFormat.format("Export {0}%", event.getPercentComplete()));
    }

}
