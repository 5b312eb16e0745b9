package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionKey;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;

import java.sql.Date;

/**
	Used to cache dimension keys and dimension value displaynames.
*/
public class DimensionAndValueDisplaynameCache {

	public interface DimensionAndValueDisplaynameCacheInfoMXBean {
		int getNumberOfEntries();
		int getCacheHitPercentage();
		void setClearCache();
	}


	/**
		MBean that exposes the cache's size and hit percentage and lets the cache be cleared.
		The methods here delegate to the singleton DimensionAndValueDisplaynameCache instance.
	*/
	public static class DimensionAndValueDisplaynameCacheInfoMXBeanImpl implements DimensionAndValueDisplaynameCacheInfoMXBean {


		@Override
		public int getNumberOfEntries() {
			return DimensionAndValueDisplaynameCache.getInstance().size();
		}


		@Override
		public int getCacheHitPercentage() {
			return DimensionAndValueDisplaynameCache.getInstance().getCacheHitPercentage();
		}


		@Override
		public void setClearCache() {
			DimensionAndValueDisplaynameCache.getInstance().clearCache();
		}
	} // inner class DimensionAndValueDisplaynameCacheInfoMXBeanImpl



	/**
	 * Created lazily, under the class lock, in getInstance.
	 */
	private static DimensionAndValueDisplaynameCache _INSTANCE = null;
	/**
	 * The prefixes keep both kinds of entry apart in the one cache. A dimension and a value both
	 * named "x" are stored under "dim/x" and "val/x".
	 */
	private static final String DIMENSION_KEY_PREFIX = "dim/";
	private static final String DIMENSION_VALUE_KEY_PREFIX = "val/";

	private final LocalMemcacheProvider cacheProvider;
	/**
	 * Converted from the seconds property. The default of 1800 gives 1800 * 1000L = 1,800,000 ms.
	 * The long factor keeps large settings from overflowing int.
	 */
	private final long expirationDurationMillis;


	// These are used to determine the cache hit percentage.
	private long numberOfCacheHits = 0;
	/**
	 * Both counters change only under the instance lock in getCachedValue, and are read under that
	 * same lock.
	 */
	private long numberOfCacheGets = 0;

	/*===================================================
		cons               
	===================================================*/
	private DimensionAndValueDisplaynameCache() {
		// get cache properties
		expirationDurationMillis = ProductDefinitionProperties.getPropertyInt 
			("dimension.and.value.name.cache.expiration.seconds", 1800)
			* 1000L;
		int maxSize = ProductDefinitionProperties.getPropertyInt
			("dimension.and.value.name.cache.max.size", 10000); 

		this.cacheProvider = new LocalMemcacheProvider (maxSize, expirationDurationMillis, 50);

		// The MBean is registered as a side effect of the first getInstance call.
		ProductDefinitionUtils.registerMbean (this.getClass().getName(), new DimensionAndValueDisplaynameCacheInfoMXBeanImpl());
	}

	/*===================================================
		methods               
	===================================================*/
	public static synchronized DimensionAndValueDisplaynameCache getInstance() {
		if (_INSTANCE == null) {
			_INSTANCE = new DimensionAndValueDisplaynameCache(); 
		}

		return _INSTANCE;
	} 


	private synchronized Object getCachedValue (String key) {
		numberOfCacheGets++;
		Object toReturn = cacheProvider.get(key);

		// A null value counts as a miss, so a null key or title is fetched again on every lookup.
		if (toReturn != null) {
			numberOfCacheHits++;
		} 

		return toReturn; 
	}


	private void setCachedValue (String key, Object value) {
		// Each entry expires at the current time plus the provider's default timeout.
		Date expirationDate = new java.sql.Date (System.currentTimeMillis() + cacheProvider.getDefaultTimeoutMillis());
		cacheProvider.set (key, value, expirationDate);
	} 


	/**
		Returns the number of cached entries.
	*/
	public int size() {
		return cacheProvider.size();
	}

	/**
		Removes all cached entries.
	*/
	private void clearCache() {
		cacheProvider.purgeAllItems();
	}


	/**
		Returns the percentage of cache lookups that found a value.
	*/
	public synchronized int getCacheHitPercentage() {
		if (numberOfCacheGets == 0) {
			return 0;

		} else {
			// The result is rounded down: 2 hits in 3 gets gives 66. It returns 0 before any
			// lookup.
			return (int)(100 * numberOfCacheHits / numberOfCacheGets);
		}
	}


	public static void clear() {
		getInstance().clearCache();
	}


	/**
		Returns the dimension key, fetching the dimension and caching its key if it isn't cached yet.
	*/
	static VvcDimensionKey getDimensionKey (Uri dimensionUri) throws ProductDefinitionException {
		DimensionAndValueDisplaynameCache cacheInstance = getInstance();
		String key = DIMENSION_KEY_PREFIX + dimensionUri.getResourceName();
		
		VvcDimensionKey toReturn = (VvcDimensionKey) cacheInstance.getCachedValue (key);
		if (toReturn != null) {
			return toReturn;
		}

		// value wasn't cached, so get it
		VvcDimensionResource dimension = ResourceUtils.getResource (dimensionUri, VvcDimensionResource.class);
		toReturn = dimension.getDimensionKey();

		cacheInstance.setCachedValue (key, toReturn);
		return toReturn;
	}


	/**
		Returns the dimension value displayname, fetching the value and caching its title if it isn't cached yet.
	*/
	static String getDimensionValueDisplayname (Uri dimensionValueUri) throws ProductDefinitionException {
		DimensionAndValueDisplaynameCache cacheInstance = getInstance();
		String key = DIMENSION_VALUE_KEY_PREFIX + dimensionValueUri.getResourceName();
		
		String toReturn = (String) cacheInstance.getCachedValue (key);
		if (toReturn != null) {
			return toReturn;
		}

		// value wasn't cached, so get it
		VvcEnumerationValueResource dimensionValue = ResourceUtils.getResource (
			dimensionValueUri, VvcEnumerationValueResource.class);
		toReturn = dimensionValue.getTitle();

		cacheInstance.setCachedValue (key, toReturn);
		return toReturn;
	}


	/**
		Caches the key of the given dimension, so that a later lookup won't need a call to the server. 
	*/
	static void setCachedValue (VvcDimensionResource dimension) throws ProductDefinitionException {
		DimensionAndValueDisplaynameCache cacheInstance = getInstance();
		// The entry is found later only if getDimensionKey is given a URI with the same resource
		// name.
		String key = DIMENSION_KEY_PREFIX + dimension.getFrontsideUri().getResourceName();
		
		cacheInstance.setCachedValue (key, dimension.getDimensionKey());
	}


	/**
		Caches the displayname of the given dimension value, so that a later lookup won't need a call to the server. 
	*/
	static void setCachedValue (VvcEnumerationValueResource dimensionValue) throws ProductDefinitionException {
		DimensionAndValueDisplaynameCache cacheInstance = getInstance();
		String key = DIMENSION_VALUE_KEY_PREFIX + dimensionValue.getFrontsideUri().getResourceName();
		
		cacheInstance.setCachedValue (key, dimensionValue.getTitle());
	}


}
