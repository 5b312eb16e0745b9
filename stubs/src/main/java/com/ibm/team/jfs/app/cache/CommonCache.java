// Stand-in for the application server's common cache: an in-memory cache of named caches, kept in a cache provider.
package com.ibm.team.jfs.app.cache;

import java.sql.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

/**
 * Items live in the local cache provider when one is set, else in this cache's own memory. Items set without an
 * expiration expire after the provider's default timeout.
 */
public class CommonCache implements ICache {

	private static final long DEFAULT_TIMEOUT_MILLIS = 10 * 60 * 1000;

	private final Map<String, CacheAffinity> affinities = new ConcurrentHashMap<String, CacheAffinity>();
	private final Map<String, Object> locks = new HashMap<String, Object>();
	private ICacheProvider provider = new MemoryProvider();

	public void setLocalCacheProvider(ICacheProvider provider) {
		this.provider = provider;
	}

	@Override
	public void setCacheAffinity(String cacheName, CacheAffinity affinity) {
		affinities.put(cacheName, affinity);
	}

	@Override
	public synchronized Object getCacheLock(String cacheName) {
		Object lock = locks.get(cacheName);
		if (lock == null) {
			lock = new Object();
			locks.put(cacheName, lock);
		}
		return lock;
	}

	@Override
	public Object get(String cacheName, String key) throws TimeoutException {
		return provider.get(itemKey(cacheName, key));
	}

	@Override
	public void set(String cacheName, String key, Object item) throws TimeoutException {
		setWithExpiration(cacheName, key, item, new Date(System.currentTimeMillis() + provider.getDefaultTimeoutMillis()));
	}

	@Override
	public void setWithExpiration(String cacheName, String key, Object item, Date expiration) throws TimeoutException {
		provider.set(itemKey(cacheName, key), item, expiration);
	}

	@Override
	public Object remove(String cacheName, String key) throws TimeoutException {
		return provider.remove(itemKey(cacheName, key));
	}

	@Override
	public void purgeAllItems() {
		provider.purgeAllItems();
	}

	private static String itemKey(String cacheName, String key) {
		return cacheName + '\n' + key;
	}

	/** Keeps items until their expiration date; expired items are dropped when read. */
	private static class MemoryProvider implements ICacheProvider {
		private final Map<String, Object[]> items = new HashMap<String, Object[]>();

		@Override
		public synchronized Object get(String key) {
			Object[] item = items.get(key);
			if (item != null && ((Date) item[1]).getTime() < System.currentTimeMillis()) {
				expire(items.remove(key));
				return null;
			}
			return item == null ? null : item[0];
		}

		@Override
		public synchronized void set(String key, Object item, Date expiration) {
			Object[] old = items.put(key, new Object[] { item, expiration });
			if (old != null && old[0] != item) {
				expire(old);
			}
		}

		@Override
		public synchronized Object remove(String key) {
			Object[] item = items.remove(key);
			return item == null ? null : item[0];
		}

		@Override
		public long getDefaultTimeoutMillis() {
			return DEFAULT_TIMEOUT_MILLIS;
		}

		@Override
		public synchronized void purgeAllItems() {
			for (Object[] item : items.values()) {
				expire(item);
			}
			items.clear();
		}

		@Override
		public synchronized int size() {
			return items.size();
		}

		private static void expire(Object[] item) {
			if (item[0] instanceof IManagedItem) {
				((IManagedItem) item[0]).expired();
			}
		}
	}
}
