package com.ibm.relm.productdefapi.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * This service redacts the item versions as specified in the content of
 * the POST. The content should be a list of item version URIs, one per line.
 */
public class RedactService extends RmpsFrontService {

    /**
     * Constructs the instance, registering the services that it provides.
     */
    public RedactService() {
        registerRmpsService(RmpsFrontService.Method.GET, new String[]{"productdef", "redact"});
        registerRmpsService(RmpsFrontService.Method.POST, new String[]{"productdef", "redact"});
    }

    /** {@inheritDoc} */
    protected void rmpsGet(final HttpRequest request, final HttpResponse response) throws RmpsRuntimeException {
        try {
            response.setStatusCode(org.apache.http.HttpStatus.SC_OK);
            response.setEntity(new StringEntity("Redact service is available to JFS admin users.\n" +
                    "Use POST with a body that has one or more URIs\n" +
                    "of item versions separated by newlines."));
        } catch (UnsupportedEncodingException uee) {
            throw new RmpsRuntimeException(uee);
        } finally {
            ProductDefinitionUtils.consumeEntity(request);
        }
    }

    /**
     * Processes POST request
     * @param req       supplies descriptor of request
     * @param resp      supplies descriptor of response
     * @throws IOException on IO error
     * @throws RmpsRuntimeException on error reported to client
     */
    public void doPost(final HttpRequest req, final HttpResponse resp) throws IOException, RmpsRuntimeException {
 
        try {
            // The admin check comes before the body is read, so rejected callers never cause a
            // parse or a redaction.
            checkForJfsAdminUser(req);
        
            JazzHttpClient httpClient = RELMConfig.getInstance().getJazzHttpClient();
            ProductDefinitionUtils.setHttpClient(httpClient);
            // The status is 200 up front; every failure after this point leaves by exception with
            // status 420.
            resp.setStatusCode(org.apache.http.HttpStatus.SC_OK);

            ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();
            List<Uri> itemVersionUris = getUrisFromRequest((HttpEntityEnclosingRequest)req);
            // A body with no non-blank lines is rejected before the redaction API is called.
            if (itemVersionUris.isEmpty()) {
                throw new RmpsRuntimeException(420, "No URIs were specified");
            }
            try {
                // All URIs are redacted in one call. The "Redacted" lines are written only after
                // it returns, so nothing is listed when it throws.
                pdApi.redactItemVersions(httpClient, itemVersionUris);
                StringBuilder b = new StringBuilder();
                for (Uri itemVersionUri : itemVersionUris) {
                    b.append("Redacted ").append(itemVersionUri).append('\n');
                }
                resp.setEntity(new StringEntity(b.toString(), "UTF-8"));
            } catch (ProductDefinitionException exception) {
                throw new RmpsRuntimeException(420, exception.getMessage());
            }
        } finally {
            // The body is drained on every path, including a failed admin check.
            ProductDefinitionUtils.consumeEntity(req);
        }
    }

    /**
     * Returns a list of Uri that represent item versions, read one per non-blank line of the request body.
     * @param request supplies a POST request
     * @return a list Uri representing item versions
     * @throws RmpsRuntimeException on parse error which will be reported to the client
     */
    private List<Uri> getUrisFromRequest(HttpEntityEnclosingRequest request) throws RmpsRuntimeException {
        try {
            List<Uri> itemVersionUris = new ArrayList<Uri>();
            String postBody = EntityUtils.toString(request.getEntity());
            // Splitting on '\n' alone still handles CRLF bodies because trim strips the '\r'. For
            // example, "a\r\n\r\n  b \n" yields [a, b]; empty tokens and blank lines are skipped.
            StringTokenizer st = new StringTokenizer(postBody, "\n");
            while (st.hasMoreTokens()) {
                String element = st.nextToken().trim();
                if (!element.isEmpty()) {
                    itemVersionUris.add(new Uri(element));
                }
            }
            return itemVersionUris;
        } catch (ParseException e) {
            throw new RmpsRuntimeException(420, e.getMessage());
        } catch (IOException e) {
            throw new RmpsRuntimeException(420, e.getMessage());
        }
    }
}
