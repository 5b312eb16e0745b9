/*
 * Builds a plain-text report of the VVC mappings for one concept resource whose URI is posted as
 * the request body, while GET only returns a usage hint. rmpsPost installs RELM's JazzHttpClient
 * into ProductDefinitionUtils and brackets the work with startApiOperation and
 * finalizeApiOperation. Afterwards it restores the thread's HttpContext and clears the client.
 * getMappingsReport fetches the concept and gets mapping URIs from the VVC mapping service through
 * getMappingsForConcept. It loads the mappings and their points into one ResourceCache, sorts the
 * mappings by the points' vvc:timeOrder with MappingComparator, and has processMapping append each
 * block. The comparator and processMapping both read that shared cache, so points must be loaded
 * before sorting.
 */
package com.ibm.relm.productdefapi.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.relm.productdefapi.internal.AbstractConceptResource;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.relm.productdefapi.internal.QueryUtils;
import com.ibm.relm.productdefapi.internal.ResourceUtils;
import com.ibm.relm.productdefapi.internal.VvcAdminUtils;
import com.ibm.relm.productdefapi.internal.VvcMappingResource;
import com.ibm.relm.productdefapi.internal.VvcPointResource;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * RMPS front service for ListMappings service.
 */
public class ListMappingsService extends RmpsFrontService {

    /**
     * Mapping comparator.
     */
    private static class MappingComparator implements Comparator<VvcMappingResource> {

        /**
         * Resource cache.
         */
        private final ResourceCache resourceCache;

        /**
         * Constructor.
         *
         * @param resourceCache resource cache
         */
        private MappingComparator(ResourceCache resourceCache) {
            this.resourceCache = resourceCache;
        }

        /**
         * Orders mappings ascending by their point's vvc:timeOrder, and a missing time order
         * counts as zero. For example, points with orders 5, none and 3 sort as none (0), 3, 5.
         * Points are read from the cache that getMappingsReport filled before sorting.
         */
        @Override
        public int compare(VvcMappingResource vvcMappingResource1, VvcMappingResource vvcMappingResource2) {
            VvcPointResource vvcPointResource1 =
                    resourceCache.getResource(vvcMappingResource1.getPoint(), VvcPointResource.class);
            BigInteger point1TimeOrder =
                    (BigInteger) vvcPointResource1.getDimensionEnumerationValues().get(RdfConstants.VVC_TIME_ORDER);
            VvcPointResource vvcPointResource2 =
                    resourceCache.getResource(vvcMappingResource2.getPoint(), VvcPointResource.class);
            BigInteger point2TimeOrder =
                    (BigInteger) vvcPointResource2.getDimensionEnumerationValues().get(RdfConstants.VVC_TIME_ORDER);
            if (point1TimeOrder == null) {
                point1TimeOrder = BigInteger.ZERO;
            }
            if (point2TimeOrder == null) {
                point2TimeOrder = BigInteger.ZERO;
            }
            return point1TimeOrder.compareTo(point2TimeOrder);
        }
    }

    /**
     * Constructor - registers the GET and POST services.
     */
    public ListMappingsService() {
        registerRmpsService(Method.GET, "productdef", "listmappings");
        registerRmpsService(Method.POST, "productdef", "listmappings");
    }

    /**
     * Only reports that the service is available, with status 200; unlike POST it makes no admin
     * check.
     */
    protected void rmpsGet(HttpRequest request, HttpResponse response) throws RmpsRuntimeException {
        try {
            response.setStatusCode(200);
            response.setEntity(new StringEntity("The ListMappings service is available.\n" //$NON-NLS-1$
                    + "Use POST with a body that has one URI of a\n" //$NON-NLS-1$
                    + "concept resource such as a pd:Item or a\n" //$NON-NLS-1$
                    + "pd:Configuration.")); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            throw new RmpsRuntimeException(e);
        } finally {
            ProductDefinitionUtils.consumeEntity(request);
        }
    }

    protected void rmpsPost(HttpRequest request, HttpResponse response) throws RmpsRuntimeException {
        try {
            checkForJfsAdminUser(request);

            // Use RELM's JazzHttpClient for the operation.
            HttpContext oldContext = ThreadContext.get();
            // The HttpContext captured above is restored, and this client is cleared, in the inner
            // finally, so later work on the same thread does not inherit them.
            JazzHttpClient relmJazzHttpClient = RELMConfig.getInstance().getJazzHttpClient();
            ProductDefinitionUtils.setHttpClient(relmJazzHttpClient);

            try {
                // Every path out of this block reaches finalizeApiOperation in the finally below,
                // including exceptions.
                ProductDefinitionUtils.startApiOperation(relmJazzHttpClient, "ListMappingsService.rmpsPost", null);

                try {
                    // Get the input value.
                    HttpEntityEnclosingRequest httpEntityEnclosingRequest = (HttpEntityEnclosingRequest) request;
                    HttpEntity httpEntity = httpEntityEnclosingRequest.getEntity();
                    // Trimming drops surrounding whitespace and newlines. The body is not split,
                    // so the whole trimmed text, even if it spans several lines, becomes the
                    // concept Uri.
                    String input = EntityUtils.toString(httpEntity).trim();
                    if (input.isEmpty()) {
                        throw new RmpsRuntimeException("Body does not contain URI of a concept resource");
                    }

                    // Get the VVC mappings.
                    String mappingsReport = getMappingsReport(new Uri(input));

                    // Return VVC mappings.
                    response.setEntity(new StringEntity(mappingsReport, "UTF-8"));
                } finally {
                    // Finalizing and setting status 200 also happen when the report fails; the
                    // exception still propagates and is converted by the catch blocks below.
                    ProductDefinitionUtils.finalizeApiOperation();
                    response.setStatusCode(200);
                }
            } catch (ProductDefinitionException ex) {
                // If the exception carries the status line of an internal error, its status code
                // and message are forwarded; otherwise the exception is wrapped with no specific
                // status.
                StatusLine statusLine = ex.getStatusLineForFirstInternalError();
                if (statusLine == null) {
                    throw new RmpsRuntimeException(ex);
                }
                throw new RmpsRuntimeException(statusLine.getStatusCode(), ex.getMessage());
            } catch (IOException ex) {
                throw new RmpsRuntimeException(ex);
            } finally {
                // Restoring in finally keeps the thread's context correct after both success and
                // failure.
                ThreadContext.set(oldContext);
                ProductDefinitionUtils.setHttpClient(null);
            }
        } finally {
            ProductDefinitionUtils.consumeEntity(request);
        }
    }

    /**
     * Get the VVC mappings report for a concept.
     *
     * @param conceptUri concept URI
     * @return VVC mappings report
     * @throws ProductDefinitionException product definition failure
     * @throws IOException IO failure
     */
    private String getMappingsReport(Uri conceptUri) throws ProductDefinitionException, IOException {
        // The report has a header line, a blank line, and then one block per mapping, each block
        // starting with its own blank line.
        StringBuilder sb = new StringBuilder();

        // Get concept and append the concept name, type, and URI.
        AbstractConceptResource conceptResource =
                ResourceUtils.getResource(conceptUri, AbstractConceptResource.class);
        // The header shows the concept's runtime class simple name, its title in quotes and the
        // requested URI.
        sb.append(MessageFormat.format("Mappings report for {0} \"{1}\" at {2}\n",
                conceptResource.getClass().getSimpleName(), conceptResource.getTitleString(), conceptUri));

        sb.append('\n');

        // Get the mappings for the concept URI.
        Set<Uri> mappingUriSet = getMappingsForConcept(conceptUri);

        // Get the mapping resources.
        ResourceCache resourceCache = new ResourceCache();
        // All mapping resources are fetched as a batch into the shared cache, so later lookups by
        // type come from the cache.
        ResourceUtils.getResources(mappingUriSet, VvcMappingResource.class, resourceCache);

        // Get the point resources for the mapping resources.
        Set<Uri> pointUriSet = new HashSet<>();
        // Collecting into a set means points shared by several mappings are fetched only once.
        for (VvcMappingResource vvcMappingResource : resourceCache.getResources(VvcMappingResource.class)) {
            pointUriSet.add(vvcMappingResource.getPoint());
        }
        // Points must be cached before sorting, because MappingComparator and processMapping both
        // read them from this cache.
        ResourceUtils.getResources(pointUriSet, VvcPointResource.class, resourceCache);

        // Sort the mapping resources by time order.
        List<VvcMappingResource> vvcMappingResources =
                new ArrayList<>(resourceCache.getResources(VvcMappingResource.class));
        // The list is copied from the cache so that it can be sorted without changing the cache's
        // own collection.
        Collections.sort(vvcMappingResources, new MappingComparator(resourceCache));

        // Output the mapping resources.
        for (VvcMappingResource vvcMappingResource : vvcMappingResources) {
            // Mappings are emitted in sorted order, so the earliest time order appears first.
            processMapping(vvcMappingResource, resourceCache, sb);
        }

        return sb.toString();
    }

    /**
     * Process the mapping and append it.
     *
     * @param vvcMappingResource VVC mapping resource
     * @param resourceCache resource cache
     * @param sb string builder
     * @throws ProductDefinitionException product definition failure
     */
    private void processMapping(VvcMappingResource vvcMappingResource, ResourceCache resourceCache, StringBuilder sb)
            throws ProductDefinitionException {
        // Output the mapping frontside URI.
        sb.append('\n');
        // Skip mappings get a different label, and further down their version resource is not
        // loaded.
        if (vvcMappingResource.isSkipMapping()) {
            sb.append("Skip mapping ");
        } else {
            sb.append("Mapping ");
        }
        sb.append(vvcMappingResource.getFrontsideUri()).append('\n');

        // Output the point frontside URI.
        VvcPointResource pointResource =
                resourceCache.getResource(vvcMappingResource.getPoint(), VvcPointResource.class);
        // Uses the point loaded into the cache by getMappingsReport.
        sb.append("    Point at ").append(pointResource.getFrontsideUri()).append('\n');

        // Get the URIs of the solution pd:purpose dimension and its base value.
        Uri pdPurposeDimensionUri;
        Uri pdPurposeBaseValueUri;
        // The pd:purpose dimension and base value URIs are read once per mapping and compared for
        // every dimension value of the point.
        pdPurposeDimensionUri = VvcAdminUtils.getPdPurposeDimensionUri();
        pdPurposeBaseValueUri = VvcAdminUtils.getPdPurposeBaseValueUri();

        // Output the dimension enumeration values for the point.
        for (Map.Entry<Uri, Object> entry : pointResource.getDimensionEnumerationValues().entrySet()) {
            Uri dimensionUri = entry.getKey();

            sb.append("        ");

            // The time order value is a BigInteger that is printed both raw and as epoch
            // milliseconds. For example, 1000 prints "vvc:timeOrder=1000, " followed by the Date
            // one second after the epoch in the JVM's default time zone. longValue keeps only the
            // low 64 bits of larger values.
            if (dimensionUri.equals(RdfConstants.VVC_TIME_ORDER)) {
                sb.append("vvc:timeOrder=");
                BigInteger timeOrder = (BigInteger) entry.getValue();
                Date date = new Date(timeOrder.longValue());
                sb.append(timeOrder.toString()).append(", ").append(date.toString()).append('\n');
                // Time order entries skip the dimension lookup and the URI line that other entries
                // get.
                continue;
            }

            // For every other dimension the value is a Uri; getResourceAndCache loads the
            // dimension and value on demand and keeps them for later mappings.
            VvcDimensionResource vvcDimensionResource =
                    resourceCache.getResourceAndCache(dimensionUri, VvcDimensionResource.class);

            Uri dimensionEnumerationValueUri = (Uri) entry.getValue();
            VvcEnumerationValueResource vvcEnumerationValueResource = resourceCache.getResourceAndCache(
                    dimensionEnumerationValueUri, VvcEnumerationValueResource.class);

            sb.append(vvcDimensionResource.getTitle()).append('=').append(vvcEnumerationValueResource.getTitle());

            // Only a non-base pd:purpose value is treated as naming a configuration version, which
            // is looked up by using the value's title as the identifier.
            if (dimensionUri.equals(pdPurposeDimensionUri)
                    && !dimensionEnumerationValueUri.equals(pdPurposeBaseValueUri)) {
                // Output the configuration version for the special pd:purpose enumeration value.
                Uri cvUri = QueryUtils.queryForResourceWithTypeAndIdentifier(
                        RdfConstants.PD_RDF_TYPE_CONFIGURATION_VERSION, vvcEnumerationValueResource.getTitle());

                // If no configuration version has that identifier, nothing extra is appended for
                // this value.
                if (cvUri != null) {
                    ConfigurationVersionResource cvResource =
                            resourceCache.getResourceAndCache(cvUri, ConfigurationVersionResource.class);
                    sb.append(", purpose value for ");
                    sb.append(cvResource.getTitleString()).append('-').append(cvResource.getVersionId());
                }
            }

            // Output the dimension URI and dimension enumeration value URI.
            sb.append("\n            ").append(dimensionUri).append('=').append(dimensionEnumerationValueUri)
                    .append('\n');
        }

        // Get the version resource.
        sb.append("    Version ");
        // A null version is appended as the text "null" by StringBuilder.
        Uri versionUri = vvcMappingResource.getVersion();
        sb.append(versionUri);

        // The versioned resource is fetched only when a version exists and the mapping is not a
        // skip mapping, and then its class, title and version id are appended.
        if ((versionUri != null) && !vvcMappingResource.isSkipMapping()) {
            AbstractVersionedResource versionResource =
                    resourceCache.getResourceAndCache(versionUri, AbstractVersionedResource.class);
            sb.append(", ").append(versionResource.getClass().getSimpleName()).append(' ');
            sb.append(versionResource.getTitleString());
            sb.append('-').append(versionResource.getVersionId());
        }
        sb.append('\n');
    }

    /**
     * Get the mappings for a concept URI.
     *
     * @param conceptUri concept URI
     * @return mapping URIs
     * @throws IOException IO failure
     * @throws ProductDefinitionException product definition failure
     */
    private Set<Uri> getMappingsForConcept(Uri conceptUri) throws IOException, ProductDefinitionException {

        // A set removes duplicate mapping URIs returned by the service.
        Set<Uri> mappingUriSet = new HashSet<>();
        // Both URIs are URL-encoded as UTF-8 because they are sent as query parameter values.
        String encodedConceptUri = URLEncoder.encode(conceptUri.asUriString(), "UTF-8");
        String encodedConfigSpaceUri =
                URLEncoder.encode(VvcAdminUtils.getVvcConfigurationSpaceUri().asUriString(), "UTF-8");

        String vvcMappingsServiceUrl =
                ProductDefinitionUtils.getVvcServices().getMappingResourceService().getServersideServiceUri()
                        .asUriString();
        // The result has the form {service}/query?concept={encoded concept}&space={encoded
        // configuration space}.
        String url = MessageFormat.format("{0}/query?concept={1}&space={2}", vvcMappingsServiceUrl, encodedConceptUri,
                encodedConfigSpaceUri);
        HttpGet httpRequest = new HttpGet(url);
        httpRequest.addHeader("Accept", "application/json");

        // The request goes through ProductDefinitionUtils, which uses the client installed by
        // rmpsPost.
        HttpResponse httpResponse = ProductDefinitionUtils.executeJfsRequest(httpRequest);

        // Check response.
        if (httpResponse.getStatusLine().getStatusCode() != 200) {
            // For any status other than 200, the response body becomes the reason text in the
            // internal exception.
            String reason = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                    "query VVC mappings for concept failed: " + reason, httpRequest, httpResponse));
        }

        // Process response.
        JSONEntity jsonEntity = new JSONEntity(httpResponse.getEntity());
        // The response body is read as a JSON array with one object per mapping.
        JSONArray jsonArray = jsonEntity.getJSONArray();

        // Process array of JSON objects.
        for (@SuppressWarnings("rawtypes")
        Iterator itor = jsonArray.iterator(); itor.hasNext();) {
            // Each element is cast to JSONObject, so an element of any other type throws
            // ClassCastException.
            JSONObject jsonObject = (JSONObject) itor.next();

            // The first value in the object is taken as the mapping URI.
            String mappingUri = jsonObject.values().iterator().next().toString();
            mappingUriSet.add(new Uri(mappingUri));
        }

        return mappingUriSet;
    }
}
