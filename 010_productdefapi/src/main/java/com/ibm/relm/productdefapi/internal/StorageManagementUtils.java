/*
 * Creates and deletes storage areas on the storage service over HTTP. Each operation swaps the
 * thread's HTTP context and client for admin ones, then restores the saved pair in a finally
 * block. createPdStorageArea and deletePdStorageArea both work on the descriptor built by
 * getProductDefinitionStorageArea. Creation seeds built-in resources only when the area is new,
 * and deletion also purges the storage cache.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.resource.entity.StorageAreaEntity;

import java.io.IOException;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.HttpContext;

/**
 * A utility class for storage-area-related setup and tear-down operations.
 */
public final class StorageManagementUtils {


   /**
    * Throwing here means that even reflective instantiation fails.
    */
   private StorageManagementUtils() throws UnsupportedOperationException {
      throw new UnsupportedOperationException("Do not instantiate");
   }
   
   
   /**
    * Used as the last segment of the server-side URI and sent as the Name header on creation.
    */
   static final String STORAGE_AREA_NAME = "com.ibm.relm.productdef";
   private static final String STORAGE_SERVICE_ENDPOINT = "productdef/resource";
   private static final String PD_STORAGE_AREA_LABEL = "RELM Product Definition";


   public static String getPdStorageFrontsideUrl() {
      // Gives the service root URL followed by "/productdef/resource".
      return ProductDefinitionUtils.getProductDefinitionServiceRootUrl() + "/" + STORAGE_SERVICE_ENDPOINT;
   }


   /**
    * Synchronized on the class, so two callers cannot interleave the existence check and the
    * seeding. The built-ins are created in a fixed order and only when this call created the area.
    * An exception from any of them propagates and skips the later steps.
    */
   public static synchronized boolean createPdStorageArea() throws ProductDefinitionException {
      boolean created = createStorageArea(getProductDefinitionStorageArea());
      if(created) {
         CounterResource.createBuiltInCounter();
         new PdError(ErrorDefinition.BUILT_IN_RESOURCE_CREATED, "counter").log();

         TrackedResourceSetResource.createBuiltInTrackedResourceSet();
         new PdError(ErrorDefinition.BUILT_IN_RESOURCE_CREATED, "TrackedResourceSet").log();
         VvcAdminUtils.createVvcAdminResource();
         new PdError(ErrorDefinition.BUILT_IN_RESOURCE_CREATED, "VVC admin").log();
         OntologyResource.getBuiltInOntologyResource();
         // For new installs, just mark the upgrade thread as complete without executing it.
         UpgradeThread.setUpgradeStatusCompleteForNewInstall();
      }
      return created;
   }

   
   public static boolean createStorageArea(StorageArea sa)
      throws ProductDefinitionException {
      
      HttpResponse response = null;
      // The caller's context and client are saved here so the finally block can put them back.
      HttpContext saveContext = ThreadContext.get();
      HttpClient saveClient =
         ProductDefinitionUtils.getHttpClient();
      try {
         // Execute in the context of the server so we have administrative rights
         ThreadContext.set(ProductDefinitionUtils.getAdminHttpContext());
         ProductDefinitionUtils.setHttpClient(ProductDefinitionUtils.getAdminHttpClient());
         // First check to see whether the storage area exists
         boolean storageAreaCreated = false;
         // A GET on the server-side URI checks whether the area exists. Only 200 counts as
         // existing; any other status leads to a create attempt.
         HttpGet checkName = new HttpGet(sa.getServersideUri().asUriString());
         response = ProductDefinitionUtils.executeJfsRequest(checkName);
         int statusCode = response.getStatusLine().getStatusCode();
         if( statusCode == HttpStatus.SC_OK ) {
            // A storage area by that name already exists.
            new PdError(
               ErrorDefinition.STORAGE_AREA_ALREADY_EXISTS, sa.getName()).log();
         } else {
            // Name does not exist yet.
            // Consume the entity so we can re-use
            ProductDefinitionUtils.consumeEntity(response);
            // Now create the storage area
            String uriString =
                ProductDefinitionUtils.getJfsServices().getStorageServiceUrl();
            // The POST goes to the storage service root. The name travels in a header, and the
            // other settings travel in the entity.
            HttpPost newStorageArea = new HttpPost(uriString);
            newStorageArea.addHeader("Name", sa.getName());
            
            StorageAreaEntity storageAreaEntity =
                new StorageAreaEntity("UTF-8");
            
            String label = sa.getLabel();
            if( label != null ) {
                storageAreaEntity.setLabel(label);
            }
           
            storageAreaEntity.setFrontsideUrl(sa.getFrontsideUri().asUriString());
            storageAreaEntity.setHistoryMode(sa.getHistoryMode());
            storageAreaEntity.setIndexer(sa.getIndexer());
           
            newStorageArea.setEntity(storageAreaEntity);

            response = ProductDefinitionUtils.executeJfsRequest(newStorageArea);
            statusCode = response.getStatusLine().getStatusCode();
            // 201 means created and 409 means it already exists, which returns false without
            // throwing. Any other status throws with the request and response attached.
            if( statusCode == HttpStatus.SC_CREATED ) {
               storageAreaCreated = true;
               new PdError(
                  ErrorDefinition.STORAGE_AREA_CREATED, sa.getName()).log();
            } else {
               if( statusCode == HttpStatus.SC_CONFLICT ) {
                  // A conflict is treated as the storage area already existing.
                  new PdError(
                     ErrorDefinition.STORAGE_AREA_ALREADY_EXISTS, sa.getName())
                     .log();
               } else {
                  throw new ProductDefinitionInternalException(
                     new PdError(ErrorDefinition.COULD_NOT_CREATE_STORAGE_AREA,
                                 sa.getName(),
                                 newStorageArea,
                                 response));
               }
            }           
         }
         // True only when the POST returned 201, so seeding in createPdStorageArea runs at most
         // once per area.
         return storageAreaCreated;
      } catch( IOException e ) {
         throw new ProductDefinitionInternalException(e);
      } finally {
         // Make sure the entity is consumed
         ProductDefinitionUtils.consumeEntity(response);
         // Restoring in finally keeps the admin context from leaking into the caller's thread,
         // even when an exception is thrown.
         ThreadContext.set(saveContext);
         ProductDefinitionUtils.setHttpClient(saveClient);
      }
   }

   
   public static void deleteStorageArea(StorageArea sa) throws ProductDefinitionException {
      HttpContext saveContext = ThreadContext.get();
      HttpClient saveClient =
         ProductDefinitionUtils.getHttpClient();
      HttpResponse response = null;
      try {
         // Execute in the context of the server so we have administrative rights
         ThreadContext.set(ProductDefinitionUtils.getAdminHttpContext());
         ProductDefinitionUtils.setHttpClient(ProductDefinitionUtils.getAdminHttpClient());
         // Try to delete the storage area, matching any version
         HttpDelete delsa = new HttpDelete(sa.getServersideUri().asUriString());
         // If-Match "*" makes the delete apply whatever the area's current version is.
         delsa.addHeader(HttpHeaders.IF_MATCH, "*");
         response = ProductDefinitionUtils.executeJfsRequest(delsa);
         StatusLine status = response.getStatusLine();
         // Only 200 counts as success; any other status, 204 included, throws.
         if( status.getStatusCode() == HttpStatus.SC_OK ) {
            ProductDefinitionUtils.getLogger().debug("Storage area " + sa.getName() + " deleted.");
         } else {
            throw new ProductDefinitionInternalException(
               new PdError(ErrorDefinition.COULD_NOT_DELETE_STORAGE_AREA,
                           sa.getName(),
                           delsa,
                           response));
         }
      } catch( IOException e ) {
         throw new ProductDefinitionInternalException(e);
      } finally {
         ProductDefinitionUtils.consumeEntity(response);
         ThreadContext.set(saveContext);
         ProductDefinitionUtils.setHttpClient(saveClient);
      }
   }

   
   public static void deletePdStorageArea() throws ProductDefinitionException {
      deleteStorageArea(getProductDefinitionStorageArea());
      // Clear the cache so that resources of the deleted storage area
      // are not served from it any longer.
      StorageCache cache =
         ProductDefinitionUtils.getPdStorageService().getStorageCache();
      if( cache != null ) {
         // The cache may be null, and clearing purges every locally held entry.
         cache.clear();
      }
   }


   public static StorageArea getProductDefinitionStorageArea() {
      // A new descriptor is built on each call, so the caller may change it freely.
      StorageArea storageArea = 
         new StorageArea(
            STORAGE_AREA_NAME,
            ProductDefinitionUtils.getJfsServices().getStorageServiceUrl(),
            getPdStorageFrontsideUrl());
      storageArea.setLabel(PD_STORAGE_AREA_LABEL);
      storageArea.setHistoryMode("none");
      // Overrides the default "rdf" so that all indexing is enabled.
      storageArea.setIndexer("all");
      return storageArea;
   }


}
