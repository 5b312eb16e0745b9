// Stand-in for the application server's cache contract: values kept per cache name and key until they expire.
package com.ibm.team.jfs.app.cache;

import java.sql.Date;
import java.util.concurrent.TimeoutException;

public interface ICache {

	enum CacheAffinity {
		/** The items of the cache stay in this server's memory. */
		LOCAL_ONLY
	}

	void setCacheAffinity(String cacheName, CacheAffinity affinity);

	/** The object to synchronize on while reading and writing the items of one cache. */
	Object getCacheLock(String cacheName);

	Object get(String cacheName, String key) throws TimeoutException;

	void set(String cacheName, String key, Object item) throws TimeoutException;

	void setWithExpiration(String cacheName, String key, Object item, Date expiration) throws TimeoutException;

	Object remove(String cacheName, String key) throws TimeoutException;

	void purgeAllItems();
}
