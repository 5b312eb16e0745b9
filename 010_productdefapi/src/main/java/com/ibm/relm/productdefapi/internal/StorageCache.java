package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.cache.CommonCache;
import com.ibm.team.jfs.app.cache.ICache;
import com.ibm.team.jfs.app.cache.ICacheProvider;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Implements a simple read-only cache for resources retrieved using the product definition API.
 * <p>
 * NOTE: This ONLY works if all operations on the storage area go through the Java API.
 * IF ANYTHING CHANGES THE STORAGE AREA BEHIND THE SCENES, THE CACHE WILL NOT BE UPDATED.
 * Refer to the JFS javadoc in {@link com.ibm.team.jfs.app.cache.ICache}
 */
public class StorageCache implements IResourceServiceListener, ResourceTransaction.PreCommitListener,
      ResourceTransaction.CommitListener, ResourceTransaction.RollbackAndAbortListener {

   private final static Logger logger =
      Logger.getLogger(StorageCache.class);
   
   private final String cacheKey;
   private boolean enabled = true;
   private final CommonCache cache;
   private final ICacheProvider localCacheProvider;
   /**
    * Hit and get counters feed the hit rate. They change only inside the synchronized getResource.
    */
   private long numberOfCacheHits = 0;
   private long numberOfCacheGets = 0;
   /**
    * Maps each front-side URI to the UPDATE and DELETE requests in flight for it. While a URI has
    * an entry, getResource skips the cache and afterRequest stores nothing for it. The key is
    * dropped once its list empties.
    */
   private final Map<Uri, List<AbstractResourceRequest>> unsafeCacheUris = new ConcurrentHashMap<Uri, List<AbstractResourceRequest>>();
   /**
    * Holds the UPDATE and DELETE requests issued inside each transaction. They are read at
    * pre-commit to mark URIs unsafe, and the entry is dropped after commit or rollback.
    */
   private final Map<ResourceTransaction, List<AbstractResourceRequest>> updateAndDeleteRequestsForTransaction =
      new ConcurrentHashMap<ResourceTransaction, List<AbstractResourceRequest>>();
   /**
    * Non-transactional GETs that have started but not finished. addUnsafeUri flags matching ones
    * so that a result read before a change is not stored after it.
    */
   private final List<GetResourceRequest> pendingGetRequests = new ArrayList<GetResourceRequest>();
   
   
   StorageCache(String cacheKey) {
      cache = new CommonCache();
      this.cacheKey = cacheKey;
      // Seconds are multiplied by 1000L to give milliseconds in long arithmetic, so 300 becomes
      // 300000.
      localCacheProvider =
         new LocalMemcacheProvider(ProductDefinitionProperties.getStorageCacheMaxSize(cacheKey),
                                   ProductDefinitionProperties.getStorageCacheExpirySeconds(cacheKey) * 1000L,
                                   ProductDefinitionProperties.getStorageCacheStickyPercentage(cacheKey));
      cache.setLocalCacheProvider(localCacheProvider);
      // Entries for this cache key use only the local provider set above.
      cache.setCacheAffinity(cacheKey, ICache.CacheAffinity.LOCAL_ONLY);
      ProductDefinitionUtils.registerMbean(getClass().getName() + '(' + cacheKey + ')', new StorageCacheInfoMXBeanImpl());
   }

   
   /**
    * Serves a cached copy only for a non-transactional GET while enabled and when the URI is not
    * unsafe. A null return means the caller must read from the storage area. Only such GETs count
    * toward the hit rate.
    */
   synchronized AbstractResource getResource(AbstractResourceRequest req) throws ProductDefinitionException {
      logger.trace(MessageFormat.format("StorageCache.getResource({0})", req.toString()));
      if( enabled &&
          req instanceof GetResourceRequest &&
          req.getTransaction() == null ) {
         numberOfCacheGets++;
         final Uri uri = req.getFrontsideUri();
         if( unsafeCacheUris.containsKey(uri) ) {
            logger.debug(MessageFormat.format(
               "getResource for {0} returned null because it is an unsafe URI. Cache hit rate is {1}%.",
               uri.asUriString(),
               getCacheHitPercentage()));
            // The URI is not allowed to be cached
            return null;
         }
         try {
            Object obj = cache.get(cacheKey, uri.asUriString());
            if( obj == null ) {
               // Resource does not exist in the cache
               logger.debug(MessageFormat.format(
                  "getResource for {0} returned null because it is not in the cache. Cache hit rate is {1}%.",
                  uri.asUriString(),
                  getCacheHitPercentage()));
               return null;
            }
            numberOfCacheHits++;
            logger.debug(MessageFormat.format(
               "getResource for {0} returned a cached resource. Cache hit rate is {1}%.",
               uri.asUriString(),
               getCacheHitPercentage()));
            // Always return a clone of the cached resource.
            // If we returned the cache entry itself, then subsequent calls would return the
            // object that was modified by the previous call.
            AbstractResource resource = ((AbstractResource) obj).cloneResource();
            return resource;
         } catch( TimeoutException e ) {
            throw new ProductDefinitionInternalException(e);
         }
      }
      return null;
   }

   private synchronized int getCacheHitPercentage() {
      if( numberOfCacheGets == 0 ) {
         return 0;
      }
      // Multiplying before dividing keeps integer division from truncating to 0. For example, 3
      // hits in 8 gets gives 300 / 8 = 37. The zero check above avoids dividing by zero.
      return (int)((numberOfCacheHits * 100) / numberOfCacheGets);
   }
   

   // Implementation of IResourceServiceListener

   @Override
   public synchronized void beforeRequest(AbstractResourceRequest req) throws ProductDefinitionException {
      // Runs before each request reaches the storage area. A GET inside a transaction is marked
      // not safe to cache and is never tracked as pending.
      logger.trace(MessageFormat.format("StorageCache.beforeRequest({0})", req.toString()));
      if( req instanceof GetResourceRequest ) {
         // We have to add the request to a list of pending requests because there might be an
         // update or delete request applied to the resource being retrieved, and we cannot cache
         // results that were obtained from the storage area before the update or delete occurred.
         boolean isSafeToBeCached =
            (req.getTransaction() == null) && !unsafeCacheUris.containsKey(req.getFrontsideUri());
         ((GetResourceRequest) req).setSafeToCache(isSafeToBeCached);
         if( isSafeToBeCached ) {
            // GET request was issued from outside a transaction and the URI is not unsafe.
            // Therefore it is eligible for caching
            pendingGetRequests.add((GetResourceRequest) req);
         }
      } else if( req instanceof UpdateResourceRequest ||
                 req instanceof DeleteResourceRequest ) {
         final ResourceTransaction tx = req.getTransaction();
         // The URI is marked unsafe before eviction. That flags any pending GET for it, so a stale
         // read cannot put the entry back. afterRequest releases the mark.
         if( tx == null ) {
            // Non-transactional means we don't cache it before completion
            addUnsafeUri(req);
            // Immediately remove from the cache
            removeCacheEntry(req.getFrontsideUri());
         } else {
            // UPDATE or DELETE issued inside a transaction.
            // Add unsafe URI immediately pre-commit
            logger.trace(MessageFormat.format(
               "StorageCache.beforeRequest: Adding listeners to transaction {0}",
               tx.toString()));
            // Transactional changes do not touch the cache yet. Their URIs become unsafe at
            // pre-commit and are released after commit or rollback.
            tx.addPreCommitListener(this);
            tx.addCommitListener(this);
            tx.addRollbackAndAbortListener(this);
            // Add this request to the list of UPDATE and DELETE requests for the transaction
            synchronized(updateAndDeleteRequestsForTransaction)
            {
               // One list per transaction, created on its first UPDATE or DELETE.
               List<AbstractResourceRequest> requestsForThisTx =
                  updateAndDeleteRequestsForTransaction.get(tx);
               if( requestsForThisTx == null ) {
                  // New list because the transaction isn't associated with one yet
                  requestsForThisTx = new ArrayList<AbstractResourceRequest>();
                  updateAndDeleteRequestsForTransaction.put(tx, requestsForThisTx);
               }
               requestsForThisTx.add(req);
            }
         }
      }
   }

   
   /**
    * A cache timeout is rethrown as an internal exception.
    */
   private void removeCacheEntry(Uri uri) throws ProductDefinitionException {
      try {
         cache.remove(cacheKey, uri.asUriString());
         logger.debug(MessageFormat.format(
            "Removed cache entry for {0}. Local cache size is {1}.", uri.asUriString(), localCacheProvider.size()));
      } catch( TimeoutException e ) {
         throw new ProductDefinitionInternalException(e);
      }
   }

   /**
    * Purges only the local entries. Unsafe URIs, pending GETs and hit counters are left as they
    * are.
    */
   public void clear() {
      localCacheProvider.purgeAllItems();
   }


   @Override
   public synchronized void afterRequest(AbstractResourceRequest req)
      throws ProductDefinitionException {
      logger.trace(MessageFormat.format("StorageCache.afterRequest({0})", req.toString()));
      final ResourceTransaction tx = req.getTransaction();
      if( req instanceof GetResourceRequest &&
          tx == null ) {
         // The GET request was executed outside a transaction.
         // If the URI is safe to cache, we can add the result to the cache.
         final GetResourceRequest get = (GetResourceRequest) req;
         // The pending GET is removed whether or not it executed, so the list cannot keep finished
         // requests.
         removePendingGetRequest(get);
         if( get.wasExecuted() ) {
            final Uri uri = req.getFrontsideUri();
            AbstractResource resource = req.getResource();
            // Assume safe to cache if the GET request was marked safe initially AND
            // no UPDATE or DELETE requests have affected the URI
            final boolean isSafe =
               get.isSafeToCache() && !unsafeCacheUris.containsKey(uri);
            if( enabled &&
                resource != null &&
                isSafe ) {
               addCacheEntry(resource);
            }
         }
      }
      if( req instanceof UpdateResourceRequest ||
          req instanceof DeleteResourceRequest ) {
         // The entry is evicted again after the change, and then the mark added in beforeRequest
         // is released.
         if( tx == null ) {
            // The DELETE or UPDATE request was executed outside a transaction.
            // Make sure the entry is removed from the cache
            removeCacheEntry(req.getFrontsideUri());
            // Mark that this URI is no longer unsafe to cache
            removeUnsafeUri(req);
         }
      }
   }

   
   /**
    * A clone is stored, so later changes to the caller's resource do not alter the cached entry.
    * The key is the resource's own front-side URI.
    */
   private void addCacheEntry(AbstractResource resource) throws ProductDefinitionException {
      try {
         Uri uri = resource.getFrontsideUri();
         cache.set(cacheKey, uri.asUriString(), resource.cloneResource());
         logger.debug(MessageFormat.format(
            "Added cache entry for {0}. Local cache size is {1}.", uri.asUriString(), localCacheProvider.size()));
      } catch( TimeoutException e ) {
         throw new ProductDefinitionInternalException(e);
      }
   }

   
   /**
    * Matches by identity, so only this exact request object is removed.
    */
   private void removePendingGetRequest(GetResourceRequest get) {
      Iterator<GetResourceRequest> iter = pendingGetRequests.iterator();
      while( iter.hasNext() ) {
         GetResourceRequest pending = iter.next();
         if( pending == get ) {
            iter.remove();
         }
      }
   }

   
   
   // Implementation of ResourceTransaction listener interfaces
   
   
   @Override
   public synchronized void notifyPreCommit(ResourceTransaction tx) {
      // Before commit, every URI changed in the transaction is evicted and marked unsafe, so reads
      // during the commit bypass the cache. A failure for one request is logged and the rest still
      // run.
      logger.trace(MessageFormat.format(
         "StorageCache.notifyPreCommit({0})", tx.toString()));
      // Get the list of modified resources
      final List<AbstractResourceRequest> uriList = updateAndDeleteRequestsForTransaction.get(tx);
      for( AbstractResourceRequest req : uriList ) {
         try {
            Uri uri = req.getFrontsideUri();
            removeCacheEntry(uri);
            addUnsafeUri(req);
         } catch( ProductDefinitionException e ) {
            e.log();
         }
      }
   }

   
   @Override
   public synchronized void notifyRolledBackAndAborted(ResourceTransaction tx) {
      // The transaction entry must be removed only after removeUnsafeUrisForTransaction has read
      // it.
      logger.trace(MessageFormat.format(
         "StorageCache.notifyRolledBackAndAborted({0})", tx.toString()));
      // No tracking should exist for this transaction any longer
      removeUnsafeUrisForTransaction(tx);
      updateAndDeleteRequestsForTransaction.remove(tx);
   }

   
   @Override
   public synchronized void notifyCommitted(ResourceTransaction tx) {
      // Same order as for rollback: release the URIs first, then drop the transaction entry.
      logger.trace(MessageFormat.format(
         "StorageCache.notifyCommitted({0})", tx.toString()));
      // No tracking should exist for this transaction any longer
      removeUnsafeUrisForTransaction(tx);
      updateAndDeleteRequestsForTransaction.remove(tx);
   }

   
   /**
    * Evicts each changed URI and releases one unsafe mark per request. A URI stays unsafe while
    * other requests still hold it.
    */
   private void removeUnsafeUrisForTransaction(ResourceTransaction tx) {
      final List<AbstractResourceRequest> uriList = updateAndDeleteRequestsForTransaction.get(tx);
      for( AbstractResourceRequest req : uriList ) {
         try {
            removeCacheEntry(req.getFrontsideUri());
         } catch( ProductDefinitionException e ) {
            e.log();
         }
         // The URI is marked as unsafe while the transaction is pending.
         // During a pre-commit, an URI is added to the unsafe URIs list.
         // Once the commit or rollback is complete, we can reset the URI back to being safe.
         removeUnsafeUri(req);
      }
   }

   
   /**
    * Adds one list entry per request, so a URI changed by two requests stays unsafe until both are
    * released. If the URI cannot be read, the error is logged and nothing is marked.
    */
   private void addUnsafeUri(AbstractResourceRequest req) {
      synchronized(unsafeCacheUris) {
         Uri uri = null;
         try {
            uri = req.getFrontsideUri();
         } catch( ProductDefinitionException e ) {
            e.log();
            return;
         }
         List<AbstractResourceRequest> list = unsafeCacheUris.get(uri);
         if( list == null ) {
            list = new ArrayList<AbstractResourceRequest>();
            unsafeCacheUris.put(uri, list);
         }
         // Add this UPDATE or DELETE request for the URI
         list.add(req);
         // Pending GET requests for this URI must not insert their result into the cache.
         for( GetResourceRequest pending : pendingGetRequests ) {
            try {
               if( pending.getFrontsideUri().equals(uri) ) {
                  pending.setSafeToCache(false);
               }
            } catch( ProductDefinitionException e ) {
               e.log();
            }
         }
         logger.trace(MessageFormat.format(
            "Added {0} for {1} as an unsafe URI. There {2,choice,0#are no unsafe URIs|1#is one unsafe URI|2#{2} unsafe URIs}.",
            req.getClass().getSimpleName(),
            uri,
            unsafeCacheUris.size()));
      }
   }

   
   /**
    * Releases only this request. The URI stops being unsafe when its list is empty, and an
    * untracked URI is ignored.
    */
   private void removeUnsafeUri(AbstractResourceRequest req) {
      synchronized(unsafeCacheUris) {
         Uri uri = null;
         try {
            uri = req.getFrontsideUri();
         } catch( ProductDefinitionException e ) {
            e.log();
            return;
         }
         List<AbstractResourceRequest> list = unsafeCacheUris.get(uri);
         if( list == null ) {
            // URI is not unsafe.
            return;
         }
         list.remove(req);
         logger.trace(MessageFormat.format(
            "Removed {0} for {1} as an unsafe URI.",
            req.getClass().getSimpleName(),
            uri));
         // If there are no more UPDATE or DELETE requests for this URI,
         // remove the URI from the list.
         if( list.isEmpty() ) {
            unsafeCacheUris.remove(uri);
            logger.trace(MessageFormat.format(
               "URI {0} is no longer unsafe.",
               uri));
         }
         logger.trace(MessageFormat.format(
            "There {0,choice,0#are no unsafe URIs|1#is one unsafe URI|2#{0} unsafe URIs}.",
            unsafeCacheUris.size()));
      }
   }


   public static Logger getLogger() {
      return logger;
   }

   
   /**
    * The map cannot be changed through this view, but the lists inside it are the live ones.
    */
   Map<Uri, List<AbstractResourceRequest>> getUnsafeCacheUris() {
      return Collections.unmodifiableMap(unsafeCacheUris);
   }

   public int size() {
      return localCacheProvider.size();
   }

   
   /**
    * Stops serving and storing entries. Existing entries and unsafe or pending tracking are kept.
    */
   synchronized void disable() {
      enabled = false;
   }

   
   /**
    * Each choice format picks wording by count: 0, 1, or 2 and above.
    */
   public String getStatus() {
      return MessageFormat.format(
         "The storage cache contains {0,choice,0#no entries|1#one entry|2#{0} entries}.\n" +
         "There {1,choice,0#are no unsafe URIs|1#is one unsafe URI|2#are {1} unsafe URIs}.\n" +
         "There {2,choice,0#are no pending transactions|1#is one pending transaction|2#are {2} pending transactions}.\n" +
         "There {3,choice,0#are no pending GET requests|1#is one pending GET request|2#are {3} pending GET requests}.\n" +
         "The cache hit rate is {4}%.",
         size(),
         unsafeCacheUris.size(),
         updateAndDeleteRequestsForTransaction.size(),
         pendingGetRequests.size(),
         getCacheHitPercentage());
   }
   

   /**
    * Registered under the class name followed by the cache key in parentheses.
    */
   public interface StorageCacheInfoMXBean {
      public int getNumberOfEntries();
      public int getNumberOfUnsafeUris();
      public int getNumberOfPendingTransactions();
      public int getNumberOfPendingGetRequests();
      public int getCacheHitPercentage();
      public void setClearCache();
   }

   public class StorageCacheInfoMXBeanImpl implements StorageCacheInfoMXBean {
      @Override
      public int getNumberOfEntries() {
         return size();
      }
      @Override
         public int getNumberOfUnsafeUris() {
         return unsafeCacheUris.size();
      }
      @Override
         public int getNumberOfPendingTransactions() {
         return updateAndDeleteRequestsForTransaction.size();
      }
      @Override
         public int getNumberOfPendingGetRequests() {
         return pendingGetRequests.size();
      }
      @Override
         public int getCacheHitPercentage() {
         return StorageCache.this.getCacheHitPercentage();
      }
      @Override
      public void setClearCache() {
         StorageCache.this.clear();
      }
   }
}
