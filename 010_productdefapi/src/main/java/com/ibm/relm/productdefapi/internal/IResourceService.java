package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;

import java.io.IOException;
import java.util.Collection;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * A backend resource service: a service name and an associated backend.
 */
public interface IResourceService<T extends AbstractResource>
{
   /**
    * Return the service name for this service.
    */
   String getServiceName();

   /**
    * If the request type is supported.
    */
   boolean isSupported(Class<? extends HttpRequest> request);

   /**
    * Return the factory that creates resources for this service.
    */
   IResourceFactory<T> getResourceFactory();

   /**
    * Return the back-side service base.
    */
   Uri getServersideServiceUri();

   /**
    * Return the back-side resource URI for the given path.
    */
   Uri getServersideResourceUri(String resourcePath);

   /**
    * Return the front-side resource URI for the given path.
    */
   Uri getFrontsideResourceUri(String resourcePath);

   /**
    * Return the front-side resource URI.
    */
   Uri getFrontsideResourceUri(Uri serversideUri) throws ProductDefinitionException;

   /**
    * Return the back-side resource URI.
    */
   Uri getServersideResourceUri(Uri frontsideUri) throws ProductDefinitionException;

   /**
    * If the supplied URI is part of this service.
    */
   boolean matchesFrontsideUri(Uri frontsideUri);

   /**
    * If the supplied URI is part of this service.
    */
   boolean matchesServersideUri(Uri serversideUri);

   /**
    * Sent as the Accept-Encoding header of every GET built by GetResourceRequest.
    */
   String getContentEncoding();

   /**
    * Get the HTTP content type for this service.
    */
   String getHttpContentType();

   /**
    * Get the bulk operations service of this service, or null if there is none.
    */
   IBulkOperationsService getBulkOperationsService();

   ResourceServiceListenerHandler getListenerHandler();

   boolean etagHeaderRequired();

   StorageArea getStorageArea();

   /**
    * Process a Last-Modified header that was extracted from a successful query of the back-side
    * resource service.
    */
   void processLastModifiedHeader(Header lastModifiedHeader);

   /**
    * Handle a request that got an HTTP Not Found response.
    */
   void handleNotFoundHttpResponse(AbstractResourceRequest request,
      HttpResponse response, Collection<PdError> errors);

   /**
    * Returning normally absorbs the failure; throwing reports it to the caller.
    */
   void handleIOException(IOException e) throws ProductDefinitionException;

   /**
    * GetResourceRequest adds this first for any status other than 200, 302 or 404, followed by a
    * detailed COULD_NOT_GET_RESOURCE error.
    */
   PdError getErrorForUserForUnexpectedError();

   StorageCache getStorageCache();

   Collection<Header> getRequestHeadersForService();

}
