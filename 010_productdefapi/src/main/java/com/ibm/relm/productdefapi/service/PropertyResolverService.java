package com.ibm.relm.productdefapi.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.PropertyPredicate;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Property resolver service.
 */
public class PropertyResolverService extends RmpsFrontService {

    /**
     * Constructor.
     */
    public PropertyResolverService() {
        registerRmpsService(Method.POST, "productdef", "propertyResolver"); //$NON-NLS-1$
    }

    /**
     * Every path ends by clearing the client and finalizing the operation, so nothing from this
     * call stays on the thread.
     */
    protected void rmpsPost(HttpRequest request, HttpResponse response) throws RmpsRuntimeException {
        try {
            JazzHttpClient jazzHttpClient = RELMConfig.getInstance().getJazzHttpClient();
            try {
                ProductDefinitionUtils.startApiOperation(jazzHttpClient, "PropertyResolverService.rmpsPost", null);

                processPost(request, response);
            } catch (ProductDefinitionException ex) {
                // The status of the first internal error is carried to the caller. Without one,
                // the exception is wrapped as it is.
                StatusLine statusLine = ex.getStatusLineForFirstInternalError();
                if (statusLine == null) {
                    throw new RmpsRuntimeException(ex);
                }
                throw new RmpsRuntimeException(statusLine.getStatusCode(), ex.getMessage());
            } catch (IOException ex) {
                throw new RmpsRuntimeException(ex);
            } finally {
                ProductDefinitionUtils.setHttpClient(null);
                ProductDefinitionUtils.finalizeApiOperation();
            }
        } finally {
            ProductDefinitionUtils.consumeEntity(request);
        }
    }

    /**
     * Each non-blank trimmed line is one input string. Duplicates collapse and order is not kept;
     * for example "a\n a \n\nb" yields {a, b}.
     */
    static void processPost(HttpRequest request, HttpResponse response) throws IOException, RmpsRuntimeException,
            ProductDefinitionException {
        // Get the input strings from the body, and store in unordered but unique set.
        Set<String> inputStrings = new HashSet<String>();

        HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
        // The body is decoded as UTF-8 whatever charset the request declares.
        String contents = EntityUtils.toString(entity, "UTF-8");

        for (String line : contents.split(String.valueOf('\n'))) { // $NON-NLS-1$
            String inputString = line.trim();
            if (!inputString.isEmpty()) {
                inputStrings.add(inputString);
            }
        }

        // Get the resulting JSON object.
        JSONObject responseContents = resolveProperties(inputStrings);

        // Generate the response to the POST operation.
        response.setEntity(JSONEntity.createJSONEntity(responseContents));
    }

    /**
     * Resolves the properties in the input strings. The path names to the properties are resolved to URI.
     *
     * @param inputStrings list of input strings
     * @return JSON object with key of input string and value of resolved property
     * @throws ProductDefinitionException product definition failure
     * @throws RmpsRuntimeException RMPS runtime exception
     */
    private static JSONObject resolveProperties(Collection<String> inputStrings)
            throws ProductDefinitionException, RmpsRuntimeException {
        // Get the product definition API.
        ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();

        // An IllegalArgumentException from any input fails the whole request, so no partial result
        // is returned.
        try {
            // For each input string, gets the property predicate and set it in the resolved properties.
            JSONObject resolvedProperties = new JSONObject();
            // Each API call clears the thread's client when it ends, so the client is kept for all inputs.
            HttpClient httpClient = ProductDefinitionUtils.getHttpClient();

            for (String inputString : inputStrings) {
                PropertyPredicate propertyPredicate =
                        pdApi.getPropertyPredicate(httpClient, inputString);

                // Get the property predicate as a JSON array.
                JSONArray jsonArray = propertyPredicate.toJSONArray();

                // Key in JSON object is the input string, value is the property predicate as a JSON array.
                resolvedProperties.put(inputString, jsonArray);
            }

            return resolvedProperties;
        } catch (IllegalArgumentException ex) {
            throw new RmpsRuntimeException(ex);
        }
    }
}
