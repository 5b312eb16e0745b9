package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionUserException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.ThreadContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Utility methods for doing operations on a resource - get, create, and update.
 * 
 */
public final class ResourceUtils {

    /**
     * Private constructor.
     * 
     * @throws UnsupportedOperationException
     *             Always; this class must not be instantiated.
     */
    private ResourceUtils() throws UnsupportedOperationException {

        // Always throws, so the class's static methods cannot be reached through an instance.
        throw new UnsupportedOperationException("do not instantiate");

    }

    /**
     * Get the resource for the specified frontsideUri.
     * 
     * @param frontsideUri
     *            The Frontside URI to get the resource for.
     * @param expectedClass
     *            The expected class of the resource.
     * @return The resource or null if not found.
     * @throws ProductDefinitionException
     *             An error occurred and more information is available from the
     *             exception.
     * @throws ClassCastException
     *             Actual class of resource does not match expected class.
     */
    public static <T extends AbstractResource> T getResource(final Uri frontsideUri,
            final Class<T> expectedClass) throws ProductDefinitionException {

        if (frontsideUri == null) {
            throw new NullPointerException("null frontsideUri");
        }

        if (expectedClass == null) {
            throw new NullPointerException("null expectedClass");
        }

        // expectedClass goes to the request and is also used in the cast below. A resource of
        // another class therefore fails with ClassCastException instead of being returned under
        // the wrong type. A null result passes the cast as null.
        final GetResourceRequest getRequest = new GetResourceRequest(frontsideUri, expectedClass);
        ProductDefinitionUtils.executeResourceRequest(getRequest);

        return expectedClass.cast(getRequest.getResource());

    }

    /**
     * Get the resources for the specified frontsideUris. Any returned resources
     * are added to the specified resourceCache. If the expectedClass is not
     * specified, the resource cache can contain resources of different types.
     * 
     * @param frontsideUris
     *            The Frontside URIs to get the resources for.
     * @param expectedClass
     *            The expected class of the resources or null if resources of
     *            any class are valid.
     * @param resourceCache
     *            The resource cache to return the resources.
     * @throws ProductDefinitionException
     *             An error occurred and more information is available from the
     *             exception.
     */
    public static void getResources(final Collection<Uri> frontsideUris,
            final Class<? extends AbstractResource> expectedClass, final ResourceCache resourceCache)
            throws ProductDefinitionException {

        if (frontsideUris == null) {
            throw new NullPointerException("null frontsideUris");
        }

        if (resourceCache == null) {
            throw new NullPointerException("null resourceCache");
        }

        // An empty collection returns before any request is built, leaving the cache untouched.
        if (frontsideUris.isEmpty()) {
            return;
        }

        final List<GetResourceRequest> getRequests =
                GetResourceRequest.getGetResourceRequests(frontsideUris, expectedClass);

        // A failed batch is held here rather than thrown at once, so resources from requests that
        // did succeed still reach the cache below.
        ProductDefinitionException productDefinitionException = null;

        try {

            ProductDefinitionUtils.executeResourceRequests(getRequests);

        } catch (final ProductDefinitionException exception) {

            productDefinitionException = exception;

        }

        for (final GetResourceRequest getRequest : getRequests) {

            final AbstractResource resource = getRequest.getResource();
            if (resource != null) {
                resourceCache.addResource(resource);
            }

        }

        // Rethrown only after the cache is filled, so callers that catch it can still use the
        // partial results.
        if (productDefinitionException != null) {
            throw productDefinitionException;
        }

    }

    /**
     * Get the resource like {@link #getResource(Uri, Class)} but the resource
     * will be retrieved as the administrator.
     * 
     * @see #getResource(Uri, Class)
     */
    public static <T extends AbstractResource> T getResourceAsAdmin(final Uri frontsideUri,
            final Class<T> expectedClass) throws ProductDefinitionException {

        // The current client and thread context are captured before the admin ones replace them.
        // The finally block restores them on every exit path, so later calls on this thread do not
        // keep running as the administrator.
        final HttpClient originalHttpClient = ProductDefinitionUtils.getHttpClient();
        final HttpContext originalHttpContext = ThreadContext.get();

        // Profiling
        final ApiMonitor apiMonitor =
                ProductDefinitionUtils.startApiOperation(
                        ProductDefinitionUtils.getAdminHttpClient(),
                        "ResourceUtils.getResourceAsAdmin", new ApiArguments("frontsideUri",
                                frontsideUri));

        try {

            ProductDefinitionUtils.setHttpClient(ProductDefinitionUtils.getAdminHttpClient());
            ThreadContext.set(ProductDefinitionUtils.getAdminHttpContext());

            return getResource(frontsideUri, expectedClass);

        } catch (ProductDefinitionException exception) {

            // Only ProductDefinitionException is recorded on the monitor. Unchecked exceptions
            // still pass through the finally block, which restores the caller's identity.
            apiMonitor.setThrowable(exception);
            throw exception;

        } finally {

            ProductDefinitionUtils.setHttpClient(originalHttpClient);
            ThreadContext.set(originalHttpContext);
            // Runs on every exit path, pairing each startApiOperation with one finalize call.
            ProductDefinitionUtils.finalizeApiOperation();

        }

    }

    /**
     * Get the specified frontsideUri as an ABstractRdfResource ensuring that the
     * resource has an identifier. If necessary a new identifier is obtained and
     * written to storage. If for example the frontsideUri is an ItemResource,
     * this method will return an InternalItemResource to allow further
     * manipulation by the client.
     * 
     * @param frontsideUri
     *            The Frontside URI to get the resource for.
     * @param expectedClass
     *            The expected class of the resource.
     * @param resourceCache
     *            The resource cache for the request. This may already contain
     *            the resource. Otherwise it is cached here after it is fetched.
     *            If an identifier is obtained the resource in the cache is
     *            updated.
     * @return The resource. Cannot be null.
     * @throws ProductDefinitionException
     *             An error occurred and more information is available from the
     *             exception.
     * @throws ClassCastException
     *             Actual class of resource does not match expected class.
     */
    public static <T extends AbstractPdRdfResource> T getResourceWithGuid(final Uri frontsideUri,
            final Class<T> expectedClass, final ResourceCache resourceCache)
            throws ProductDefinitionException {

        // The cached instance is used first, so changes already made to it are kept. A cached
        // resource of another class throws ClassCastException; a missing one casts to null and is
        // fetched.
        T resource = expectedClass.cast(resourceCache.getResource(frontsideUri));
        if (resource == null) {

            resource = getResource(frontsideUri, expectedClass);
            if (resource == null) {
                throw new IllegalArgumentException("The resource for " + frontsideUri.asUriString()
                        + " was not found");
            }
            resourceCache.addResource(resource);

        }

        // Bounds the retries. With a maximum of zero or less the loop never runs, and the
        // contention error is thrown straight away.
        final int maximumUpdateAttempts = ProductDefinitionProperties.getIfMatchMaximumAttempts();

        int count = 0;
        while (count < maximumUpdateAttempts) {

            try {

                // Storage is written only when setIdentifier returns true. Otherwise the resource
                // is returned without a request.
                if (resource.setIdentifier()) {

                    final UpdateResourceRequest updateRequest = new UpdateResourceRequest(resource);
                    ProductDefinitionUtils.executeResourceRequest(updateRequest);

                }

                return resource;

            } catch (final ProductDefinitionException exception) {

                // 412 Precondition Failed means the stored copy changed since it was read. The
                // resource is refetched and replaced in the cache, so the next attempt works on
                // the current version.
                final StatusLine statusLine = exception.getStatusLineForFirstInternalError();
                if (statusLine.getStatusCode() == HttpStatus.SC_PRECONDITION_FAILED) {

                    // Handle contention.
                    resource = getResource(frontsideUri, expectedClass);
                    if (resource == null) {
                        throw new IllegalArgumentException("The resource for "
                                + frontsideUri.asUriString() + " was not found");
                    }
                    resourceCache.addResource(resource);
                    ++count;

                } else {

                    // Any other status propagates at once without a retry.
                    throw exception;

                }

            }

        }

        // Have exceeded the maximum update attempts; treat this as contention.
        throw new ProductDefinitionUserException(Arrays.asList(new PdError(
                ErrorDefinition.RESOURCE_CONTENTION), new PdError(
                ErrorDefinition.REACHED_MAXIMUM_ATTEMPTS_TO_UPDATE_RESOURCE, Arrays.asList(
                        frontsideUri.asUriString(), maximumUpdateAttempts))));

    }

    /**
     * Get the resources specified by the frontsideUris as resources that have
     * GUIDs. The results are cached in the specified resourceCache to avoid
     * having to retrieve the resource more than once. The resources are put in
     * the specified resource cache.
     * 
     * @see #getResourceWithGuid(Uri, Class, ResourceCache)
     * 
     * @param frontsideUris
     *            The Frontside URIs that need to be cached as resources with
     *            GUIDs in the specified resource cache.
     * @param resourceCache
     *            The resource cache for the request.
     * @throws ProductDefinitionException
     *             Unable to get the resource.
     */
    static void ensureResourcesHaveGuids(final Collection<Uri> frontsideUris,
            final ResourceCache resourceCache) throws ProductDefinitionException {

        // Each URI is handled in turn. A failure stops the loop, and URIs already processed keep
        // their identifiers and cache entries.
        for (final Uri frontsideUri : frontsideUris) {

            final AbstractResource resource = resourceCache.getResource(frontsideUri);
            // A cached resource that cannot carry a GUID is rejected before any storage call. An
            // uncached URI is fetched by getResourceWithGuid.
            if (resource != null && !(resource instanceof AbstractPdRdfResource)) {

                throw new IllegalArgumentException("The resource for " + frontsideUri.asUriString()
                        + " is not a AbstractPdRdfResource");
            }
            getResourceWithGuid(frontsideUri, AbstractPdRdfResource.class, resourceCache);

        }

    }

    /**
     * Verify the resource is in the resource cache and has a GUID.
     * 
     * @see ensureResourcesHaveGuids(Collection<Uri>, ResourceCache)
     */
    static void ensureResourceHasGuid(final Uri frontsideUri, final ResourceCache resourceCache)
            throws ProductDefinitionException {

        // Single-URI form of the batch method, with the same rejection and retry behaviour.
        ensureResourcesHaveGuids(Collections.singleton(frontsideUri), resourceCache);

    }

    /**
     * Create a list of all the TrsChangeCreationResource resources.
     * 
     * @param trsUri
     *            The URI of the TRS to get creation resources for.
     * @return The list of TrsChangeCreationResource resources.
     * @throws ProductDefinitionException
     *             Unable to retrieve the TrsChangeCreationResource resources.
     */
    static List<TrsChangeCreationResource> getTrsChangeCreationResources(final Uri trsUri)
            throws ProductDefinitionException {

        final List<TrsChangeCreationResource> creationResources = new ArrayList<>();

        // Each URI is fetched with its own request, in the order the query returns them.
        for (final Uri creationResourceUri : QueryUtils.queryTrsChangeCreationResources(trsUri)) {
            creationResources.add(getResource(creationResourceUri,
                    TrsChangeCreationResource.class));
        }

        return creationResources;

    }

    /**
     * Create the specified resource.
     * 
     * @param resource
     *            The resource to create. It must not already exist in storage.
     * @throws ProductDefinitionException
     *             The resource creation failed.
     */
    public static void createResource(final AbstractResource resource)
            throws ProductDefinitionException {

        final CreateResourceRequest createRequest = new CreateResourceRequest(resource);
        ProductDefinitionUtils.executeResourceRequest(createRequest);

    }

    /**
     * Update the specified resource.
     * 
     * @param resource
     *            The resource to update. It must exist in storage.
     * @throws ProductDefinitionException
     *             The resource update failed.
     */
    public static void updateResource(final AbstractResource resource)
            throws ProductDefinitionException {

        // Unlike getResourceWithGuid, this makes one attempt and does not retry on contention.
        final UpdateResourceRequest updateRequest = new UpdateResourceRequest(resource);
        ProductDefinitionUtils.executeResourceRequest(updateRequest);

    }

}
