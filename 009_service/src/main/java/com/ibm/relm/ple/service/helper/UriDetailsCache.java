package com.ibm.relm.ple.service.helper;

import com.ibm.relm.lqe.LqeSparqlService;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.cache.CommonCache;
import com.ibm.team.jfs.app.cache.ICache;

import java.sql.Date;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Caches details of resources addressed by URIs in LQE.
 * 
 * Fetches details for multiple URIs in a single query, which is efficient when using LQE.
 */
public class UriDetailsCache {

    private static final Logger log = Logger.getLogger(UriDetailsCache.class);
    private static final String CACHE_KEY = "com.ibm.relm.ple.UriDetailsCache";

    /**
     * One pool shared by every instance. Threads are created on demand and idle ones are reused.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setName("UriDetailsCache thread pool");
            return t;
        }
    });
    
    /**
     * Supplies the query and the fallback details used by this cache.
     */
    public interface FetchStrategy {
        /**
         * Invokes LQE to fetch details.
         * 
         * @return Map of URI to its details.
         */
        public Map<String, String> fetchDetails(List<String> uris, LqeSparqlService lqe);
        
        /**
         * @return JSON string which will contain generic details for a URI 
         * (when LQE is not tracking this URI).
         * 
         * Must not throw any exception!!
         */
        public String getGenericDetailsForMissingUri(String uri);
    }
    
    /**
     * Holds fetched details until their expiry time.
     */
    private final CommonCache cache;

    /** Number of milliseconds to wait before evicting an item from the cache. */
    private final long maxCacheTimeMillis;
    
    private final FetchStrategy fetcher;

    private final String cacheName;
    
    public UriDetailsCache(String cacheName, FetchStrategy fetcher, long maxCacheTime, TimeUnit unit) {
        // Converted once. For example, 5 MINUTES becomes 300000 ms.
        this.maxCacheTimeMillis    = unit.toMillis(maxCacheTime);
        
        this.cache = new CommonCache();
        this.cache.setCacheAffinity(CACHE_KEY, ICache.CacheAffinity.LOCAL_ONLY);

        this.fetcher = fetcher;
        this.cacheName = cacheName;
    }
    
    /**
     * Each call registers another listener, so call it once per instance.
     */
    public void listenForPurgeCacheNotification() {
        CacheNotifier.instance().addListener(new CacheNotifier.Listener() {
            public void purgeCache() {
                cache.purgeAllItems();
                log.debug(new StringBuilder().append("Purged ").append(cacheName).append(" cache").toString());
            }
        });
    }
    
    /**
     * Get metadata for all subjects with the given URIs.
     * 
     * If the query does not return metadata within the specified time limit,
     * then it will return metadata for whichever URIs were already cached.
     * 
     * The query will continue to run in the background, and its results
     * will be cached when it completes.
     * 
     * @param uris List of URIs to get metadata for. The order/duplicity is irrelevant.
     * @param timeout time to wait for details
     * @param unit units for timeout
     * @return Map of URI to its details, which are json strings.
     */
    public Map<String, String> getDetailsWithin(
            final Collection<? extends String> uris,
            long timeout, TimeUnit unit,
            final LqeSparqlService lqe) 
    {
        Map<String, String> cachedDetails = New.hashMap(uris.size());

        // Look for any cached item without waiting.
        Object lock = cache.getCacheLock(CACHE_KEY);
        // Reads happen under the same lock the background task holds while storing, so a batch is
        // never seen half written.
        synchronized (lock) {
            for (String uri : uris) {
                try {
                    // A lookup that times out is treated as a miss.
                    String details = (String)cache.get(CACHE_KEY, uri);
                    if (details != null) {
                        cachedDetails.put(uri, details);
                    }
                } catch (TimeoutException te) {}
            }
        }
        // Every URI was cached, so no query is started.
        if (cachedDetails.size() == uris.size()) {
            return cachedDetails;
        }

        // identify URIs for which we do not have details
        List<String> urisMissingDetails = New.arrayList(uris.size() - cachedDetails.size());
        for (String uri : uris) {
            if (!cachedDetails.containsKey(uri)) {
                urisMissingDetails.add(uri);
                if (log.isTraceEnabled()) {
                    log.trace(new StringBuilder().append("URI details cache miss ").append(uri).toString());
                }
            }
        }
        
        // Start query
        Map<String, String> freshDetails = fetchDetailsWithin(urisMissingDetails, timeout, unit, lqe);
        
        // Merge cached + freshly retrieved
        Map<String, String> allDetails = New.hashMap(cachedDetails);
        allDetails.putAll(freshDetails);
        if (log.isTraceEnabled()) {
            log.trace(new StringBuilder().append("Fresh URI details: ").append(freshDetails).toString());
        }
        return allDetails;
    }
    
    private Map<String, String> fetchDetailsWithin(final List<String> uris,
                                                   long timeout, TimeUnit unit, 
                                                   final LqeSparqlService lqe) 
    {
        // Captured on the calling thread and applied inside the task before it fetches.
        final SavedContext context = new SavedContext();
        
        Callable<Map<String, String>> call = new Callable<Map<String, String>>() {
            
            public Map<String,String> call() throws Exception {
                context.use();
                // The returned map is added to below, so the strategy must return a modifiable
                // map.
                final Map<String, String> allDetails = fetcher.fetchDetails(uris, lqe);
                for (String uri : uris) {
                    if (!allDetails.containsKey(uri)) {
                        // URIs that the query did not return get generic details, which are cached
                        // as well so they are not queried again until expiry.
                        allDetails.put(uri, fetcher.getGenericDetailsForMissingUri(uri));
                    }
                }
                // The whole batch shares one expiry, counted from when the fetch finished.
                final Date expiry = new Date(System.currentTimeMillis() + maxCacheTimeMillis);
                Object lock = cache.getCacheLock(CACHE_KEY);
                synchronized (lock) {
                    for (Map.Entry<String, String> entry : allDetails.entrySet()) {
                        final String uri         = entry.getKey();
                        final String details     = entry.getValue();

                        cache.setWithExpiration(CACHE_KEY, uri, details, expiry);
                    }
                }
                return allDetails;
            }
        };
        
        // The task keeps running after a timeout, and its results still reach the cache for later
        // calls.
        Future<Map<String, String>> future = threadPool.submit(call);
        try {
            // On timeout, interrupt or failure the result is empty, so the caller ends up with
            // only the cached details.
            return future.get(timeout, unit);
        } catch (InterruptedException e) {
            // Keep interrupt status on thread
            Thread.currentThread().interrupt();
        } catch (TimeoutException e) {
            // The fetch did not finish in time. We simply return an empty
            // map, and expect the caller to refresh the page.
        } catch (Exception e) {
            // Logged at debug level only. A failed fetch stores nothing.
            log.debug("Failed to cache some URI details.", e);
        }
        return Collections.emptyMap();
    }
}
