/*
 * Sets the shared resource-service behaviour for the versioning service. It decides which HTTP
 * request types may be sent, how resource URIs are formed, the RDF/XML content type and the
 * required ETag header. It also turns not-found responses and I/O failures into PdError values.
 * One constructor takes the server and front URIs directly; the other derives both from a
 * StorageArea, which it keeps for getStorageArea, while the first leaves that accessor returning
 * null.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionUserException;
import com.ibm.relm.productdefapi.Uri;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;

class VvcResourceService
extends AbstractResourceService<AbstractVvcResource>  {

    @SuppressWarnings("boxing")
    private static final Set<Class<? extends HttpRequest>> SUPPORTED_REQUESTS = new HashSet<Class<? extends HttpRequest>>();
    static {
        SUPPORTED_REQUESTS.add(HttpGet.class);
        SUPPORTED_REQUESTS.add(HttpHead.class);
        SUPPORTED_REQUESTS.add(HttpPost.class);
        SUPPORTED_REQUESTS.add(HttpPut.class);
        SUPPORTED_REQUESTS.add(HttpDelete.class);
    }

    private final StorageCache storageCache;
    private StorageArea storageArea = null;

    VvcResourceService(String vvcServiceName,Uri serversideVvcServiceUri, Uri frontsideVvcServiceUri, 
            IResourceFactory<AbstractVvcResource> resourceFactory, IBulkOperationsService localServices,
            IndexerDate indexerDate, StorageCache storageCache) {
        super( vvcServiceName, serversideVvcServiceUri, frontsideVvcServiceUri, resourceFactory, localServices);
        setIndexerDate(indexerDate);
        this.storageCache = storageCache;
    }

    VvcResourceService(String vvcServiceName, StorageArea storageArea,  
            IResourceFactory<AbstractVvcResource> resourceFactory, IBulkOperationsService localServices,
            IndexerDate indexerDate, StorageCache storageCache) {
        // Both URIs are read from storageArea before it is stored, because the delegated
        // constructor must run first; a null storageArea throws NullPointerException here.
        this(vvcServiceName, storageArea.getServersideUri(), storageArea.getFrontsideUri(), resourceFactory, localServices,
                indexerDate, storageCache);
        this.storageArea = storageArea;
    }


    @Override
    public boolean isSupported(Class<? extends HttpRequest> requestClass) {
        // Walks the set instead of calling contains so that a subclass of a listed request class
        // still matches; any other class returns false.
        for (Class<? extends HttpRequest> supported : SUPPORTED_REQUESTS){
            if ( supported.isAssignableFrom(requestClass )){
                return true;
            }
        }
        return false;
    }

    @Override
    public Uri getServersideResourceUri(String resourceName) {
        // Joins with a single slash: a service URI S and a name abc give S/abc, and no slash is
        // added or removed beyond that.
        return new Uri( getServersideServiceUri().asUriString()+"/"+resourceName);
    }

    @Override
    public String getHttpContentType() {
        return "application/rdf+xml";
    }

    @Override
    public boolean etagHeaderRequired() {
        return true;
    }

    @Override
    public StorageArea getStorageArea() {
        return storageArea;
    }

    @Override
    public void handleNotFoundHttpResponse(AbstractResourceRequest request,
            HttpResponse response, Collection<PdError> errors) {
        // The generic not-found error is added first and is kept whatever happens next; if
        // building the specific error, which names the front URI and cached request, throws, that
        // exception's own errors are added in its place.
        errors.add( new PdError( ErrorDefinition.VVC_RESOURCE_DOES_NOT_EXIST ) );
        try {
            errors.add( new PdError( ErrorDefinition.RESOURCE_DOES_NOT_EXIST, request.getFrontsideUri().asUriString(), 
                    request.getCachedRequest(), response) );
        } catch (ProductDefinitionException e) {
            errors.addAll( e.getErrors() );
        }
    }

    @Override
    public void handleIOException(IOException exception)
    throws ProductDefinitionException {
        // Packages a user-facing error together with a log entry holding the full stack trace, and
        // keeps the IOException as the cause.
        ProductDefinitionUserException productDefinitionException = new ProductDefinitionUserException(
                Arrays.asList(new PdError(ErrorDefinition.VVC_REQUEST_FAILED),
                        new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, ProductDefinitionUtils.getStackTrace(exception))));
        productDefinitionException.initCause(exception);
        throw productDefinitionException;
    }

    @Override
    public PdError getErrorForUserForUnexpectedError() {
        return new PdError(ErrorDefinition.VVC_REQUEST_FAILED);
    }

    @Override
    public StorageCache getStorageCache() {
        return storageCache;
    }

    @Override
    public Collection<Header> getRequestHeadersForService() {
        // This service adds no request headers of its own.
        return Collections.emptyList();
    }

}
