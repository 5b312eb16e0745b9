package com.ibm.relm.productdefapi.service;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.render.IProductRenderer;
import com.ibm.relm.ple.render.ProductRendererDiscovery;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ItemResource;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.AbstractPdRdfResource;
import com.ibm.relm.productdefapi.internal.ApiArguments;
import com.ibm.relm.productdefapi.internal.ApiMonitor;
import com.ibm.relm.productdefapi.internal.HttpStatusUtils;
import com.ibm.relm.productdefapi.internal.IPublicModel;
import com.ibm.relm.productdefapi.internal.PdBundleActivator;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.relm.productdefapi.internal.ResourceUtils;
import com.ibm.relm.productdefapi.internal.SparqlQuery;
import com.ibm.relm.productdefapi.internal.SparqlVariable;
import com.ibm.relm.productdefapi.internal.TrackedResourceSetResource;
import com.ibm.team.jfs.app.http.HttpNotAcceptableException;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.util.HttpParseUtil;
import com.ibm.team.jfs.app.http.util.MediaRange;
import com.ibm.team.jfs.app.query.results.QueryResult;
import com.ibm.team.jfs.app.resource.entity.RdfJsonEntity;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.StatusLine;

/**
 * This service fetches RESTful resources from the repository. It builds rdf/json responses.
 * One optional query parameter is supported: raw=true. That implies the model is retrieved
 * from the resource exactly as it is and all the rdf is returned. Otherwise, the product
 * definition API is used to return a model which is a view of the rdf in the resource.
 */
@SuppressWarnings("restriction")
public class ResourceService extends RmpsFrontService {

    /**
     * Name of the query parameter that specifies the URI of the vvc configuration to be used
     * when retrieving the resource.
     */
    public static final String VVC_CONFIGURATION_PARAMETER_NAME = "vvc.configuration";
    /**
     * When this header is present it overrides the query parameter of the same name.
     */
    private static final String RAW_HEADER = "raw"; // this is a HTTP header
    private static final String RAW_PARAMETER_NAME = "raw";// this is a query parameter to uri

    /**
     * This license operation is checked only when the non-raw view of a resource is returned with
     * content.
     */
    private static final String TRS_READ_LICENSE_OPERATION_ID = "com.ibm.team.jis.trs.read";

    /**
     * Map from a media type to a product renderer, discovered on first use.
     */
    private static Map<String, IProductRenderer> PRODUCT_RENDERERS = null;

    /**
     * This cache is read and written only inside the synchronized getUserIdForCurrentUser, and
     * entries are never removed.
     */
    static private Map<Uri, String> userIdForUser = new HashMap<Uri, String>();

    /**
     * Constructs the service and registers it.
     */
    public ResourceService() {
        registerRmpsService(Method.GET, new String[]{"productdef", "resource", "*"});
        registerRmpsService(Method.HEAD, new String[]{"productdef", "resource", "*"});
    }

    /** {@inheritDoc} */
    protected void rmpsGet(final HttpRequest request, final HttpResponse response)
            throws RmpsRuntimeException {
        processGetHead(request, response, true);
    }

    /** {@inheritDoc} */
    protected void rmpsHead(final HttpRequest request, final HttpResponse response)
            throws RmpsRuntimeException {
        // HEAD runs the same path with includeContent false: no renderer, no entity, but the same
        // status and headers.
        processGetHead(request, response, false);
    }

    /**
     * Processes a GET or a HEAD request.
     * @param request       supplies the request
     * @param response      supplies the response to be filled in
     * @param includeContent supplies true to include response content, false to omit it
     * @throws RmpsRuntimeException on error reported to client
     */
    private void processGetHead(final HttpRequest request, final HttpResponse response, boolean includeContent)
            throws RmpsRuntimeException {
        try {
            // Start the REST API operation monitor.
            JazzHttpClient jazzHttpClient = RELMConfig.getInstance().getJazzHttpClient();
            RequestLine rl = request.getRequestLine();
            ApiMonitor apiMonitor = null;
            try {
                // If the monitor cannot start, the request fails before any resource is fetched.
                apiMonitor = ProductDefinitionUtils.startApiOperation(request, jazzHttpClient,
                        "ResourceService.getResource", new ApiArguments("requestMethod", rl.getMethod(), "requestUri", rl.getUri()));
            } catch (ProductDefinitionException exception) {
                exception.log();
                throw new RmpsRuntimeException(exception);
            }

            // Perform the operation.
            try {
                // The REST entry points always enforce the TRS license check.
                getResource(request, response, includeContent, true);
                // Records the final status line, including 404 or 307 statuses set without an
                // exception.
                apiMonitor.setResultMessage(HttpStatusUtils.getStatusLineDetails(response.getStatusLine()));
            } catch (IOException exception) {
                apiMonitor.setThrowable(exception);
                throw new RmpsRuntimeException(exception);
            } catch (RmpsRuntimeException exception) {
                apiMonitor.setThrowable(exception);
                throw exception;
            } finally {
                // Finish the REST API operation monitor.
                ProductDefinitionUtils.finalizeApiOperation();
            }
        } finally {
            ProductDefinitionUtils.consumeEntity(request);
        }
    }

    /**
     * Fetches the resource specified in the request Uri. If the supplied response is configured with content,
     * it is a RdfJsonEntity with the resource.
     * @param request       supplies the request
     * @param response      supplies the response to be filled in
     * @throws IOException on IO error
     * @throws RmpsRuntimeException on error reported to client
     */
    public static void getResourceWithoutLicenseCheck(
            final HttpRequest request,
            final HttpResponse response)
            throws IOException, RmpsRuntimeException {

        // Skips the TRS license check and always includes content.
        getResource(request, response, true, false);
    }

    /**
     * Returns the product renderers.
     * @return product renderers
     */
    private static synchronized Map<String, IProductRenderer> getProductRenderers() {
        // Discovery runs at most once; the method is synchronized so concurrent first calls do not
        // discover twice.
        if (PRODUCT_RENDERERS == null) {
            PRODUCT_RENDERERS = ProductRendererDiscovery.getProductRenderers();
        }
        return PRODUCT_RENDERERS;
    }

    /**
     * Sets the product renderers to be the empty map.
     */
    public static void setNoProductRenderers() {
        // Any discovered renderers are replaced, and because the field is now non-null, discovery
        // is skipped from then on.
        PRODUCT_RENDERERS = Collections.emptyMap();
    }

    /**
     * Fetches the resource specified in the request Uri. If the supplied response is configured with content,
     * it is a RdfJsonEntity with the resource.
     * @param request           supplies the request
     * @param response          supplies the response to be filled in
     * @param includeContent    supplies true to include response content, false to omit it
     * @param checkTrsLicense   supplies true to check a valid TRS read license
     * @throws IOException on IO error
     * @throws RmpsRuntimeException on error reported to client
     */
    private static void getResource(
            final HttpRequest request,
            final HttpResponse response,
            boolean includeContent,
            boolean checkTrsLicense)
            throws IOException, RmpsRuntimeException {

        try {
            // Determine what media type is asked for. This determines what product renderer is called.
            Map<String, IProductRenderer> productRenderers = getProductRenderers();
            List<MediaRange> supportedMediaRanges = new ArrayList<MediaRange>(RdfJsonEntity.SUPPORTED_MEDIA_RANGES.size()
                    + productRenderers.size());
            for (String acceptType : productRenderers.keySet()) {
                // Renderer media types are offered at quality 0.9 and are listed ahead of the
                // RdfJsonEntity ranges.
                supportedMediaRanges.add(new MediaRange(acceptType, null, 0.9f, null));
            }
            supportedMediaRanges.addAll(RdfJsonEntity.SUPPORTED_MEDIA_RANGES);
            MediaRange preferredMediaType = MediaRange.computePreferredMediaRange(supportedMediaRanges, request);
            if(preferredMediaType == null) {
                // No supported type matches the Accept header, so the request is answered as not
                // acceptable.
                throw new HttpNotAcceptableException(HttpParseUtil.getHeaderValue("Accept", request));
            }

            // Determine if the resource asked for exists in the product definition system.
            Uri requestUri = new Uri(request.getRequestLine().getUri());
            // The representation depends on the Accept header, so caches must key on it.
            response.addHeader("Vary", "Accept");

            // See if there is a product renderer for the media type.
            String acceptType = preferredMediaType.getType().replaceFirst(";.+$", "");
            IProductRenderer productRenderer = productRenderers.get(acceptType);
            // A renderer is used only when content is wanted; HEAD falls through to the RDF path.
            // The renderer receives the request URI including its query.
            if (productRenderer != null && includeContent) {
                productRenderer.renderProduct(URI.create(requestUri.asUriString()), request, response);
                return;
            }
            if (requestUri.equals(TrackedResourceSetResource.getTrsBaseConceptUri())) {
                // Special case: the base for the TRS doesn't have a resource. Redirect to the last published base.
                TrackedResourceSetResource trs = TrackedResourceSetResource.getBuiltInTrackedResourceSet();
                response.addHeader("Location", trs.getLastBase().asUriString());
                // The redirect is temporary (307) so that clients keep asking the base concept URI
                // as later bases are published.
                response.setStatusCode(307);
                return;
            }
            // The resource is looked up without the query, which carries options such as raw and
            // vvc.configuration.
            Uri resourceUri = requestUri.withoutQuery();
            AbstractPdRdfResource pdResource = ResourceUtils.getResource(resourceUri, AbstractPdRdfResource.class);

            // Extract query parameters
            Map<String, String> queryParameters = requestUri.getQueryParameters();
            boolean rawParameter = false;
            Header rawHeader = request.getFirstHeader(RAW_HEADER);
            // The header wins when present. The query parameter is read only without it, and any
            // value other than "true" (any case) means false.
            if (rawHeader == null) {
                String s = queryParameters.get(RAW_PARAMETER_NAME);
                if (s != null) {
                    rawParameter = Boolean.parseBoolean(s);
                }
            }
            if (rawHeader != null) {
                rawParameter = Boolean.parseBoolean(rawHeader.getValue());
            }
            // The raw model skips the license check, as does HEAD, since no TRS content is
            // returned then.
            if (! rawParameter && includeContent && checkTrsLicense) {
                // Only check for TRS if it is going to be used.
                checkTrsLicense(request);
            }
            String vvcConfigurationUri = queryParameters.get(VVC_CONFIGURATION_PARAMETER_NAME);

            // Determine if the resource is an item and a vvc:configuration is supplied. If
            // so, determine the item version that is the one and only item version of the item
            // in the vvc:configuration, then fetch that.
            if (pdResource instanceof ItemResource && vvcConfigurationUri != null) {
                // The item is swapped for its single version in the configuration. resourceUri
                // follows it, so absolute URIs, errors and headers refer to the version.
                Uri itemVersionUri = getItemVersionUriForVvcConfiguration(resourceUri, new Uri(vvcConfigurationUri));
                if (itemVersionUri == null) {
                    // The item does not exist within the specified vvc:configuration. This is considered a not found.
                    response.setStatusCode(404);
                    return;
                }
                pdResource = ResourceUtils.getResource(itemVersionUri, AbstractPdRdfResource.class);
                resourceUri = itemVersionUri;
            }

            // Get the model we will return
            Model returnModel = null;
            // Raw takes precedence even when the resource offers a public model; relative URIs are
            // resolved against resourceUri.
            if (rawParameter) {
                // Return a copy of the model as held by the resource.
                returnModel = pdResource.getCopyOfModel();
                returnModel = ModelUtils.convertModelToAbsoluteUris(returnModel, resourceUri);
            } else if (pdResource instanceof IPublicModel) {
                returnModel = ((IPublicModel)pdResource).getPublicModel();
                returnModel = ModelUtils.convertModelToAbsoluteUris(returnModel, resourceUri);
            }
            // A null model occurs when the request is not raw and the resource has no public
            // model, or that model is null; either way it is reported as not found.
            if (returnModel == null) {
                PdError error = new PdError(ErrorDefinition.RESOURCE_DOES_NOT_EXIST,
                        resourceUri.asUriString());
                throw new RmpsRuntimeException(org.apache.http.HttpStatus.SC_NOT_FOUND, error.getMessageForLogging());
            }
            // Header values must be a single line, so the ETag is cut at the first CRLF.
            response.addHeader("ETag", ProductDefinitionUtils.truncateAtFirstCRLF(pdResource.getEtag()));
            if (includeContent) {
                // Namespace cleanup is done only when an entity is built; HEAD skips it.
                ModelUtils.removeReservedForJenaNamespaces(returnModel);
                response.setEntity(new RdfJsonEntity(returnModel, "", acceptType, null));
            }
            response.setStatusCode(org.apache.http.HttpStatus.SC_OK);
            // Last-Modified is sent only when known, in the RFC 1123 form used by HTTP dates.
            Date lastModified = pdResource.getLastModified();
            if (lastModified != null) {
                response.setHeader("Last-Modified",
                        ProductDefinitionUtils.getRfc1123DateString(lastModified));
            }
        } catch (ProductDefinitionException exception) {
            StatusLine statusLine = exception.getStatusLineForFirstInternalError();
            // An internal 404 is passed on as a plain 404 without logging; every other failure is
            // logged at debug level and wrapped.
            if (statusLine != null && statusLine.getStatusCode() == org.apache.http.HttpStatus.SC_NOT_FOUND) {
                // Not being found is not an exceptional occurrence.
                throw new RmpsRuntimeException(org.apache.http.HttpStatus.SC_NOT_FOUND, statusLine.getReasonPhrase());
            }
            String errorMessage = exception.getMessage();
            ProductDefinitionUtils.getLogger().debug(errorMessage);
            throw new RmpsRuntimeException(errorMessage, exception);
        }
    }

    /**
     * Checks the current user to see if it has a valid TRS read license.
     * @param request supplies the request
     * @throws RmpsRuntimeException on error reported to client, including a missing license
     */
    private static void checkTrsLicense(final HttpRequest request) throws RmpsRuntimeException {
        String userId = getUserIdForCurrentUser(request);
        IContributorService contribService;
        try {
            contribService = PdBundleActivator.getOsgiService(IContributorService.class);
            IContributorHandle currentContribHandle = contribService.fetchContributorByUserId(userId);
            // A missing contributor becomes an internal error; the catch below turns it into an
            // error message box carrying its message.
            if (currentContribHandle == null) {
                throw new ProductDefinitionInternalException(
                        new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                                "Could not get IContributorHandle for userId " + userId));
            }
            ILicenseService licenseService = ProductDefinitionUtils.getJfsServices().getLicenseService();
            licenseService.assertLicenseForContributor(TRS_READ_LICENSE_OPERATION_ID, currentContribHandle);
            ProductDefinitionUtils.getLogger().debug("License for " + TRS_READ_LICENSE_OPERATION_ID +
                    " and userId " + userId + " is available.");
        } catch (LicenseNotGrantedException exception) {
            // A refused license is reported as 403, with the explanation and user action taken
            // from the error definition.
            ProductDefinitionUtils.getLogger().debug("License for " + TRS_READ_LICENSE_OPERATION_ID +
                    " for userId " + userId + " was not granted: " + exception.getMessage());
            PdError pdError = new PdError(ErrorDefinition.NO_TRS_LICENSE, userId);
            throw new MessageBoxException(MessageBoxException.Type.ERROR,
                    pdError.getMainMessageForClient(), exception)
                    .setExplanation(exception.getMessage())
                    .setUserAction(pdError.getUserActionForClient())
                    .setStatusCode(403);
        } catch (ProductDefinitionException exception) {
            throw new MessageBoxException(MessageBoxException.Type.ERROR,
                    exception.getMessage(), exception);
        } catch (TeamRepositoryException exception) {
            throw new MessageBoxException(MessageBoxException.Type.ERROR,
                    exception.getMessage(), exception);
        }
    }

    /**
     * Returns the userId for the current user.
     * @return the userId for the current user
     * @throws RmpsRuntimeException on error
     */
    static synchronized private String getUserIdForCurrentUser(final HttpRequest request) throws RmpsRuntimeException {
        try {
            Uri currentUserUri = ProductDefinitionUtils.getCurrentUser();
            // On a cache hit no JFS call is made; because of synchronization, misses are looked up
            // one at a time.
            if (userIdForUser.containsKey(currentUserUri)) {
                return userIdForUser.get(currentUserUri);
            }
            IBasicJfsClient jfsClient = JfsBasicClient.create(request);
            String userId = jfsClient.getUserEntry(currentUserUri.asUriString()).getUserId();
            userIdForUser.put(currentUserUri, userId);
            return userId;
        } catch (ProductDefinitionException exception) {
            throw new RmpsRuntimeException(exception);
        }
    }

    /**
     * Returns the Uri of an item version that is in the vvc:configuration for a supplied item.
     * @param itemUri supplies the item
     * @param vvcConfigurationUri supplies the vvc:configuration in which the returned Uri resides
     * @return the resulting Uri, or null if there is none
     * @throws ProductDefinitionException on error
     */
    private static Uri getItemVersionUriForVvcConfiguration(Uri itemUri, Uri vvcConfigurationUri) throws ProductDefinitionException {
        if (itemUri == null) {
            throw new NullPointerException("null itemUri");
        }
        if (vvcConfigurationUri == null) {
            throw new NullPointerException("null vvcConfigurationUri");
        }
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("item", itemUri);
        args.put("configuration", vvcConfigurationUri);
        // itemVersion is passed as an unbound variable, so the query returns the version it finds.
        args.put("itemVersion", new SparqlVariable("itemVersion"));
        List<QueryResult> queryResults =
                ProductDefinitionUtils.executeSparqlSelectQuery(SparqlQuery.ITEM_VERSION_FOR_ITEM_AND_VVC_CONFIGURATION,
                        args);
        // No version in the configuration yields null, which the caller turns into a 404.
        if (queryResults.isEmpty()) {
            return null;
        }
        // More than one version for an item in one configuration is treated as an internal error,
        // not resolved by picking one.
        if (queryResults.size() > 1) {
            throw new ProductDefinitionInternalException(
                    new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
                            "Query for vvc:foreignConfiguration returned " +
                                    Integer.toString(queryResults.size()) + " results when only a maximum of one is expected."));
        }
        QueryResult.Binding binding = queryResults.get(0).getBindings().get("itemVersion");
        return new Uri(binding.getValue());
    }
}
