package com.ibm.relm.ple.service.dimensions;

import com.ibm.relm.productdefapi.ItemResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionEnumerationValuePair;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.util.Escape;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.cache.CommonCache;
import com.ibm.team.jfs.app.cache.ICache;

import java.sql.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

/**
 * This cache will contain the title string of the item that each product local dimension is
 * in for lookup. A cache is needed for performance reasons when bulk loading product local dimension
 * titles that could be in different items in the PD tree.
 */
public class ProductLocalDimensionItemTitleCache {
    private final static Logger log = Logger.getLogger(ProductLocalDimensionItemTitleCache.class);

    // The cache is local only.
    private static final String CACHE_NAME = "ple.LocalProductDimensionCache";

    /**
     * 60 * 60 * 1000 = 3,600,000 ms. Every entry expires this long after it was written.
     */
    private static final long CACHE_MAX_MILLIS = 60 * 60 * 1000;  // 1 hour
    
    /**
     * Title used for dimensions whose item cannot be found. Such entries are never cached.
     */
    private static final String DEFAULT_ITEM_TITLE = "";

    private final ICache cache;
    private final Object cacheLock;
    private final ProductDefinitionApi api;
    // Incremented under cacheLock on every purge. Titles fetched before a purge are not cached.
    private long purgeGeneration;

    public ProductLocalDimensionItemTitleCache(ProductDefinitionApi api) {
        this.api = api;

        cache = new CommonCache();
        // LOCAL_ONLY keeps entries in this process, so the timeouts below are not expected in
        // practice.
        cache.setCacheAffinity(CACHE_NAME, ICache.CacheAffinity.LOCAL_ONLY);
        // Every read and write of CACHE_NAME goes through this lock. getCachedTitle asserts the
        // caller holds it.
        cacheLock = cache.getCacheLock(CACHE_NAME);
    }

    public void purgeAll() {
        log.debug("Purging all product-local dimension titles from cache");
        synchronized (cacheLock) {
            purgeGeneration++;
            cache.purgeAllItems();
        }
    }

    public static class LocalDimensionTitle {
        private final Uri itemUri;
        private final Uri dimensionUri;
        private final String title;

        public LocalDimensionTitle(Uri itemUri, Uri dimensionUri, String title) {
            this.itemUri = itemUri;
            this.dimensionUri = dimensionUri;
            this.title = title;
        }

        public Uri getItemUri() {
            return itemUri;
        }

        public Uri getDimensionUri() {
            return dimensionUri;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public String toString() {
            return getTitle();
        }
    }

    /**
     * The dimension titles could be for different items and so can only be computed
     * on a case-by-case basis.
     *
     * @param dimValuePairs List of VvcDimensionEnumerationValuePairResource resources.
     *       Shared dimensions are skipped and this cache is not consulted for them.
     * @return The title of the item that the dimension {@link ItemResource} belongs to keyed
     *      by the dimension URI.
     */
    public Map<Uri, LocalDimensionTitle> getTitlesForProductLocalDimension(HttpClient client, List<VvcDimensionEnumerationValuePair> dimValuePairs) {
        Map<Uri, LocalDimensionTitle> dimensionUrisToTitles = New.hashMap(dimValuePairs.size());
        List<Uri> uncachedDimensionUris = New.arrayList(dimValuePairs.size());
        final long generation;

        // The lock covers only the cache lookups. Remote fetches below run outside it, so two
        // threads can fetch the same dimension and the later write wins.
        synchronized (cacheLock) {
            generation = purgeGeneration;

            for (VvcDimensionEnumerationValuePair dimValuePair : dimValuePairs) {
                // Shared dimensions get no entry at all in the returned map.
                if (dimValuePair.isSharedDimension()) {
                    // Cache is used only for product-local dimensions.
                    continue;
                }
                Uri dimensionUri = dimValuePair.getDimensionUri();
                LocalDimensionTitle cachedTitle = getCachedTitle(dimensionUri);

                if (cachedTitle == null) {
                    uncachedDimensionUris.add(dimensionUri);
                } else {
                    dimensionUrisToTitles.put(dimensionUri, cachedTitle);
                }
            }
        }

        if (uncachedDimensionUris.isEmpty()) {
            return dimensionUrisToTitles;
        }

        // Look up the item that the dimension belongs to and use its title.
        Map<Uri, LocalDimensionTitle> freshDimensionTitles = New.hashMap(uncachedDimensionUris.size());
        for (Uri uncachedDimensionUri : uncachedDimensionUris) {
            LocalDimensionTitle freshItemTitle = fetchItemTitleForDimension(client, uncachedDimensionUri);
            if (freshItemTitle == null) {
                log.debug("A product scope/name cannot be found for the product-local dimension: " + uncachedDimensionUri);
                // Never cache this.
                // Default to a placeholder product scope and empty product name.
                dimensionUrisToTitles.put(uncachedDimensionUri, 
                        new LocalDimensionTitle(new Uri("urn://unused?dimension" + Escape.escapeUrl(uncachedDimensionUri)), uncachedDimensionUri, DEFAULT_ITEM_TITLE));
                continue;
            }
            freshDimensionTitles.put(uncachedDimensionUri, freshItemTitle);
        }

        synchronized (cacheLock) {
            for (Entry<Uri, LocalDimensionTitle> entry : freshDimensionTitles.entrySet()) {
                if (generation != purgeGeneration) {
                    // A purge ran while these titles were fetched, so they may be out of date.
                    break;
                }
                Uri freshDimensionUri = entry.getKey();
                LocalDimensionTitle freshTitle = entry.getValue();

                // Cache titles for one hour
                final Date expiry = new Date(System.currentTimeMillis() + CACHE_MAX_MILLIS);
                try {
                    cache.setWithExpiration(CACHE_NAME, freshDimensionUri.asUriString(), freshTitle, expiry);
                    if (log.isDebugEnabled()) {
                        log.debug("Caching new product-local dimension title '" + freshTitle.getTitle() + "' for dimension " + freshDimensionUri);
                    }
                } catch (TimeoutException e) {
                    // This trips only with assertions enabled. Otherwise the entry is simply not
                    // cached, but it is still returned below.
                    assert false : "Timeout waiting to cache a product local dimension. Cannot happen with local cache";
                    log.warn("Failed to cache product local dimension title for " + freshDimensionUri);
                }
            }
        }
        // Fresh titles are returned even when writing them to the cache failed.
        dimensionUrisToTitles.putAll(freshDimensionTitles);

        return dimensionUrisToTitles;
    }

    private LocalDimensionTitle getCachedTitle(Uri dimensionUri) {
        assert Thread.holdsLock(cacheLock);
        try {
            return (LocalDimensionTitle) cache.get(CACHE_NAME, dimensionUri.asUriString());
        } catch (TimeoutException e) {
            // A timeout is treated as a cache miss, so the title is fetched again.
            return null;
        }
    }

    /**
     * As a side effect, a missing key is stored with the default. The caller overwrites it right
     * away with the incremented count.
     */
    private static Integer getDefault(Map<String, Integer> map, String key, int defaultValue) {
        Integer value = map.get(key);
        if(value != null) {
            return value;
        }
        map.put(key, defaultValue);
        return defaultValue;
    }

    /**
     * The map must be non-empty, or null is returned. The highest count wins, e.g. {"A"=2, "B"=3}
     * gives "B". On a tie, the first entry in the map's iteration order wins.
     */
    private static String getTitleWithHighestCount(Map<String, Integer> titlesToCounts) {
        assert !titlesToCounts.isEmpty();

        String highestTitle = null;
        int highestCount = -1;

        for (Entry<String, Integer> entry : titlesToCounts.entrySet()) {
            int count = entry.getValue();
            if (count > highestCount) {
                highestCount = count;
                highestTitle = entry.getKey();
            }
        }

        return highestTitle;
    }

    private LocalDimensionTitle fetchItemTitleForDimension(HttpClient client, Uri dimensionUri) {
        try {
            ResourceCache resourceCache = new ResourceCache();
            // Maps item URI to the URIs of its versions that use the dimension. At most one item
            // is expected.
            Map<Uri, Set<Uri>> allTips = api.findUseOfDimensionByItemVersions(client, dimensionUri, resourceCache);
            assert(allTips.size() <= 1);

            Iterator<Entry<Uri, Set<Uri>>> iter = allTips.entrySet().iterator();
            if (!iter.hasNext()) {
                // If no version uses the dimension, fall back to scanning items for the one that
                // declares it locally.
                return fetchItemTitleForDimensionBasedOnItem(client, dimensionUri);
            }
            Entry<Uri, Set<Uri>> entry = iter.next();
            Uri itemUri = entry.getKey();
            Set<Uri> tipsUris = entry.getValue();

            Map<String, Integer> namesToCounts = New.hashMap();
            for (Uri tipUri : tipsUris) {
                ItemVersionResource tip = resourceCache.getItemVersionResource(tipUri);
                // Versions missing from the resource cache are skipped and not counted.
                if (tip == null) {
                    continue;
                }
                String tipTitle = tip.getTitleString();
                // Counts versions per title so the most common one is used, e.g. tips titled "X",
                // "X", "Y" give "X".
                Integer currentCount = getDefault(namesToCounts, tipTitle, 0);
                namesToCounts.put(tipTitle, currentCount + 1);
            }

            if (namesToCounts.isEmpty()) {
                assert false : "Cannot get an product titles for product local dimensions.";
                // Null means nothing is cached, and the caller substitutes the placeholder title.
                return null;
            }

            String title = getTitleWithHighestCount(namesToCounts);
            return new LocalDimensionTitle(itemUri, dimensionUri, title);
        } catch (ProductDefinitionException e) {
            log.warn("Failed to get the title for product local dimension: " + dimensionUri);
            // A failure becomes null, so the caller substitutes an uncached placeholder rather
            // than failing the whole batch.
            return null;
        }
    }

    private LocalDimensionTitle fetchItemTitleForDimensionBasedOnItem(HttpClient client, Uri dimensionUri) throws ProductDefinitionException {
        ResourceCache cache = new ResourceCache();
        Set<Uri> allItemUris = api.getItemsWithLocalDimensions(client, cache);
        // Linear scan. The first item whose local dimensions contain the URI supplies the title.
        for(Uri itemUri : allItemUris) {
            ItemResource item = cache.getItemResource(itemUri);
            boolean dimensionIsLocalToItem = item.getLocalDimensionUris().contains(dimensionUri);
            if (dimensionIsLocalToItem) {
                return new LocalDimensionTitle(itemUri, dimensionUri, item.getTitleString());
            }
        }
        
        return null;
    }
    /**
     * Purge all product-local dimensions for the item version.
     * If we fail to completely remove all of the entries to ensure that no 
     * stale data remains in the cache then the entire cache will be purged.
     */
    public void purgeDimensionsForItemVersion(HttpClient client, ItemVersionResource itemVersion) {
        try {
            Uri itemUri = itemVersion.getItemUri();
            purgeDimensionsForItemUri(client, itemUri);

        } catch (ProductDefinitionException e) {
            log.debug("Failed to get item URI to purge dimension title cache. Clearing all.", e);
            purgeAll();
        }
    }

    /**
     * Purge all product-local dimensions for the item.
     * If we fail to completely remove all of the entries to ensure that no 
     * stale data remains in the cache then the entire cache will be purged.
     */
    public void purgeDimensionsForItemUri(HttpClient client, Uri itemUri) {
        try {
            // Get the local dimensions from the item URI.
            List<Uri> localDimensionUris = New.arrayList();
            // The dimension list is fetched before taking the lock, keeping the remote call out of
            // the critical section.
            for(VvcDimensionResource dimension : api.getLocalDimensionsAndValues(client, itemUri).keySet()) {
                localDimensionUris.add(dimension.getFrontsideUri());
            }
            synchronized (cacheLock) {
                purgeGeneration++;
                try {
                    for (Uri dimensionUri : localDimensionUris) {
                        LocalDimensionTitle old = (LocalDimensionTitle) cache.remove(CACHE_NAME, dimensionUri.asUriString());
                        String oldTitle = (old == null) ? "<not cached>" : old.getTitle();
                        if (log.isDebugEnabled()) {
                            log.debug("Purging product-local dimension title cache for dimension " + dimensionUri + " title " + oldTitle);
                        }
                    }
                } catch (TimeoutException e) {
                    // A timeout can leave some entries removed and others not. Clearing everything
                    // makes sure no stale title remains.
                    log.debug("Timeout caused all cached product-local dimension titles to be purged.");
                    cache.purgeAllItems();
                }
            }
        } catch (ProductDefinitionException e) {
            // Without the dimension list, the stale entries cannot be identified, so the whole
            // cache is cleared.
            log.debug("Failed to get item URI to purge dimension title cache. Clearing all.", e);
            purgeAll();
        }
    }
}
