/*
 * Builds and reads an HTTP GET for one resource. The constructors resolve a resource service and a
 * pair of front-side and server-side URIs. getHttpRequestInternal turns the server-side URI into
 * an HttpGet with an Accept-Encoding header and, if set, an owning-context header. processResponse
 * then either stores the created resource or adds errors to the caller's collection. getResource
 * and the typed getters refuse to answer until the executed flag is set by processResponse or
 * setExecuted. Requests compare and hash by front-side URI only, so requests for one URI with
 * different expected types or contexts are equal.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.frontservice.RuntimeOAuthException;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ItemResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.NamedCollectionResource;
import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * This is a GET request for a resource.
 * 
 */
class GetResourceRequest extends AbstractResourceRequest
{
   private final Uri           frontsideUri;

   private final Uri           serversideUri;

   /**
    * Null accepts any resource type; otherwise processResponse reports
    * RESOURCE_IS_NOT_OF_EXPECTED_TYPE for a resource of another class. The server-side constructor
    * leaves it null.
    */
   private Class<? extends AbstractResource> expectedClass;

   /**
    * Set at the start of processResponse, so it is true even after error statuses or the 302
    * exception.
    */
   private boolean             executed          = false;

   private final IResourceService<?> resourceService;

   /**
    * Null means no X-Jazz-Owning-Context header is sent.
    */
   private Uri                 securityContext   = null;

   /**
    * Defaults to true and changes only through setSafeToCache; nothing else in this class reads
    * it.
    */
   private boolean             isSafeToBeCached = true;

   public GetResourceRequest(Uri frontsideUri, ResourceTransaction transaction,
      Class<? extends AbstractResource> expectedClass) throws ProductDefinitionException
   {
      super(null, transaction, null);
      if (frontsideUri == null)
      {
         throw new NullPointerException("null frontsideUri.");
      }
      this.frontsideUri = frontsideUri;
      this.expectedClass = expectedClass;
      // The service is chosen from the front-side URI, and that service alone decides the
      // server-side URI that is actually requested.
      ResourceServiceMapping resourceServiceMapping = ProductDefinitionUtils.getResourceServiceMapping();
      this.resourceService = resourceServiceMapping.getResourceServiceForFrontsideUri(frontsideUri);
      this.serversideUri = resourceService.getServersideResourceUri(frontsideUri);
   }

   public GetResourceRequest(Uri frontsideUri, Class<? extends AbstractResource> expectedClass)
       throws ProductDefinitionException
   {
      this(frontsideUri, null, expectedClass);
   }

   public GetResourceRequest(Uri frontsideUri) throws ProductDefinitionException
   {
      // The cast selects the (Uri, Class) overload; a bare null would also match the (Uri,
      // IResourceService) constructor and be ambiguous.
      this(frontsideUri, (Class<? extends AbstractResource>) null);
   }
   
   /**
    * Works the other way round: starts from a server-side URI and a known service and derives the
    * front-side URI, with no transaction and no expected class.
    */
   public GetResourceRequest(Uri serversideUri, IResourceService<?> resourceService) throws ProductDefinitionException {
      super(null, null, null);
      this.frontsideUri = resourceService.getFrontsideResourceUri(serversideUri);
      this.serversideUri = serversideUri;
      this.resourceService = resourceService;
   }
   
   @Override
   Uri getFrontsideUri() throws ProductDefinitionException
   {
      return frontsideUri;
   }
   
   public void setSecurityContext(Uri securityContext) {
      // A URI whose string is exactly _PUBLIC_CONTEXT clears the context just as null does, so
      // getHttpRequestInternal then adds no owning-context header.
      if(securityContext == null || securityContext.asUriString().equals("_PUBLIC_CONTEXT"))
         this.securityContext = null;
      else
         this.securityContext = securityContext;
   }

   @Override
   HttpUriRequest getHttpRequestInternal() throws ProductDefinitionException
   {
      // Checked before the transaction, so an unsupported service throws
      // UnsupportedOperationException even when the transaction is committed.
      if (!resourceService.isSupported(HttpGet.class))
      {
         throw new UnsupportedOperationException("Service " + resourceService.getServiceName() 
                                                     + " does not support GET");
      }
      ResourceTransaction transaction = getTransaction();
      // A null transaction is allowed; only a committed one is rejected.
      if (transaction != null && transaction.isCommitted())
      {
         throw new IllegalStateException("Transaction has already been commited");
      }
      HttpGet httpGet = new HttpGet(getRequestUri(serversideUri.asUriString()));
      {
         // Both header values pass through ProductDefinitionUtils.truncateAtFirstCRLF before being
         // added.
         String contentEncoding = ProductDefinitionUtils.truncateAtFirstCRLF(resourceService.getContentEncoding()); 
         httpGet.addHeader("Accept-Encoding", contentEncoding);
      }
      if(securityContext != null)
      {
         String securityContextString = ProductDefinitionUtils.truncateAtFirstCRLF(securityContext.asUriString());
         httpGet.addHeader("X-Jazz-Owning-Context", securityContextString);
      }
      return httpGet;
   }

   @Override
   void processResponse(Collection<PdError> errors)
   {
      HttpResponse response = getHttpResponse();
      executed = true;
      // A normal response is HTTP 200.
      // HTTP 302 indicates OAuth login failure.
      int statusCode = response.getStatusLine().getStatusCode();
      switch (statusCode)
      {
      case HttpStatus.SC_OK:
      {
         try
         {
            IResourceFactory<?> resourceFactory = resourceService.getResourceFactory();
            AbstractResource resource = resourceFactory.createResource(frontsideUri, serversideUri, response);
            // The resource should be of the expected type if specified
            if (expectedClass == null || expectedClass.isInstance(resource))
            {
               resource.setResourceExists(true);
               resource.setFrontsideUri(frontsideUri);
               resource.setServersideUri(serversideUri);
               setResource(resource);
               processEtags(response, HttpGet.METHOD_NAME, serversideUri, errors);
               processLastModified(response);
               processSecurityContext(response);
            }
            else
            {
               // On a wrong type, setResource is not called. The error carries the URI, the
               // expected class name and the actual class name.
               errors.add(new PdError(ErrorDefinition.RESOURCE_IS_NOT_OF_EXPECTED_TYPE, Arrays.<Serializable>asList(
                   frontsideUri, expectedClass.getName(), resource.getClass().getName())));
            }
         }
         catch (ProductDefinitionException pe)
         {
            // Factory failures are turned into entries in the caller's error collection rather
            // than thrown.
            errors.addAll(pe.getErrors());
         }
         break;
      }
      case HttpStatus.SC_MOVED_TEMPORARILY:
      {
         // A 302 escapes as an unchecked RuntimeOAuthException instead of being recorded in
         // errors.
         throw new RuntimeOAuthException();
      }
      case HttpStatus.SC_NOT_FOUND:
      {
         // A 404 is handed to the service together with this request, so each service decides what
         // a missing resource means.
         resourceService.handleNotFoundHttpResponse(this, response, errors);
         break;
      }
      default:
      {
         // Any other status, for example a 500, adds two errors: the service's user-facing error
         // first, then COULD_NOT_GET_RESOURCE with the URI, cached request and response.
         errors.add(resourceService.getErrorForUserForUnexpectedError());
         errors.add(new PdError(ErrorDefinition.COULD_NOT_GET_RESOURCE, frontsideUri.asUriString(),
             getCachedRequest(), response));
         break;
      }
      }
   }

   void setExecuted()
   {
      executed = true;
   }

   boolean wasExecuted()
   {
      return executed;
   }
   
   @Override
   IResourceService<? extends AbstractResource> getResourceService()
   {
      return resourceService;
   }

   /**
    * {@inheritDoc} This method should only be called after the request has been executed.
    */
   @Override
   AbstractResource getResource()
   {
      if (!executed)
      {
         throw new IllegalStateException("Cannot get resource until GET request has been executed");
      }
      return super.getResource();
   }

   /**
    * This method should only be called after the request has been executed.
    */
   AbstractPdRdfResource getAbstractPdRdfResource()
   {
      // Each typed getter only casts getResource, so it throws IllegalStateException before
      // execution and ClassCastException if the stored resource is of another type.
      return (AbstractPdRdfResource) getResource();
   }

   /**
    * This method should only be called after the request has been executed.
    */
   ItemResource getItemResource()
   {
      return (ItemResource) getResource();
   }
   /**
    * This method should only be called after the request has been executed.
    */
   ItemVersionResource getItemVersionResource()
   {
      return (ItemVersionResource) getResource();
   }
   /**
    * This method should only be called after the request has been executed.
    */
   PartResource getPartResource()
   {
      return (PartResource) getResource();
   }
   /**
    * This method should only be called after the request has been executed.
    */
   CounterResource getCounterResource()
   {
      return (CounterResource) getResource();
   }
   /**
    * This method should only be called after the request has been executed.
    */
   NamedCollectionResource getNamedCollectionResource()
   {
      return (NamedCollectionResource) getResource();
   }

   boolean isSafeToCache(){
      return isSafeToBeCached;
   }

   void setSafeToCache(boolean safe){
      isSafeToBeCached = safe;
   }

   /**
    * Builds one request per URI in iteration order; duplicate URIs give separate requests even
    * though those requests compare equal.
    */
   static List<GetResourceRequest> getGetResourceRequests(Collection<Uri> frontsideUris,
       Class<? extends AbstractResource> expectedClass) throws ProductDefinitionException
   {
      List<GetResourceRequest> getResourceRequests = new ArrayList<GetResourceRequest>();
      for (Uri frontsideUri : frontsideUris)
      {
         getResourceRequests.add(new GetResourceRequest(frontsideUri, expectedClass));
      }
      return getResourceRequests;
   }

   static List<GetResourceRequest> getGetResourceRequests(Collection<Uri> frontsideUris)
       throws ProductDefinitionException
   {
      return getGetResourceRequests(frontsideUris, null);
   }

   @Override
   public boolean equals(Object otherObject) {
      // Equality is based on front-side URI
      if (otherObject instanceof GetResourceRequest) {
         GetResourceRequest otherRequest = (GetResourceRequest) otherObject;
         // The expected class, service and security context are ignored; hashCode matches this by
         // using the front-side URI alone.
         return frontsideUri.equals(otherRequest.frontsideUri);

      } else {
         return false;
      }
   }
   
   @Override
   public int hashCode() {
      return frontsideUri.hashCode();
   }

}
