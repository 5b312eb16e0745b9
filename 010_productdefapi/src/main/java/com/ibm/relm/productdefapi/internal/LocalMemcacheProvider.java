/*
 * Implements an in-process ICacheProvider as a bounded map from keys to LocalMemcacheEntry objects
 * guarded by one lock. Values are softly referenced, and a ring buffer of recently read or written
 * values keeps a share of them strongly reachable. Expired entries are removed lazily by get and
 * remove, or in bulk by purgeExpiredItems. Managed items get expired() when they are dropped or
 * replaced. Byte methods delegate to the object methods, and a CacheFuture is awaited only on
 * read.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.team.jfs.app.cache.CacheFuture;
import com.ibm.team.jfs.app.cache.ICacheProvider;
import com.ibm.team.jfs.app.cache.IManagedItem;

import java.sql.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class LocalMemcacheProvider implements ICacheProvider {
	
	private static final int DEFAULT_CACHE_SIZE = 1000;
	/**
	 * Two minutes, which is 120000 ms.
	 */
	private static final long DEFAULT_EXPIRATION_MILLIS = 2 * 60 * 1000;
	private static final int DEFAULT_STICKY_PERCENTAGE = 10;
	
	private long defaultExpirationMillis;
	private int maxCacheSize;
	private Map<String, LocalMemcacheEntry> internalCache;
	private final Object internalCacheLock = new Object();
	
	private Object[] cacheStickyItems; // keeps recently used objects strongly reachable
	private int maxStickyItems;
	/**
	 * Index of the slot written last; the ring buffer is guarded by the same lock as the map,
	 * since addMRU is only called inside it.
	 */
	private int currentStickyItem;
	
	
	public LocalMemcacheProvider() {
		this(DEFAULT_CACHE_SIZE, DEFAULT_EXPIRATION_MILLIS, DEFAULT_STICKY_PERCENTAGE);
	}
	
	public LocalMemcacheProvider(int maxCacheItems, long defaultExpirationMillis, int percentageSticky) {
		this.maxCacheSize = maxCacheItems;
		this.defaultExpirationMillis = defaultExpirationMillis;
		if (percentageSticky < 0 || percentageSticky > 100) {
			throw new IllegalArgumentException("illegal percentageSticky");
		}
		this.initialize(percentageSticky);
	}
	
	
	private void addMRU(Object item) {
		if (this.cacheStickyItems == null || this.maxStickyItems <= 0
				|| item == null) {
			return;
		}
		
		// The index is advanced before writing, so with 100 slots the writes go to 1 through 99
		// and then 0, each new one overwriting the oldest.
		this.currentStickyItem++;
		if (this.currentStickyItem == this.maxStickyItems) {
			this.currentStickyItem = 0;
		}
		this.cacheStickyItems[this.currentStickyItem] = item;
	}
	
	
	private int estimateHashedCollectionSize(int capacity) {
		if (capacity <= 0) {
			return 0;
		}
		// For 1000 items this gives 1000*4/3+1 = 1334, which is enough for 1000 entries to fit
		// under HashMap's 0.75 load factor without resizing.
		int size = (capacity * 4)/3 + 1;
		return size;
	}
	
	
	public Object get(String key) {
		synchronized (this.internalCacheLock) {
			LocalMemcacheEntry entry = this.internalCache.get(key);
			if (entry != null) {
				// A live entry may still yield null if the value was collected; addMRU ignores
				// null. An expired entry is dropped here, and its managed item is told it expired.
				if (!entry.hasExpired()) {
					Object object = entry.get();
					this.addMRU(object);
					return object;
				}
				else {
					this.removeManagedItem(entry);
					this.internalCache.remove(key);
				}
			}
			return null;
		}
	}
	
	
	public byte[] getBytes(String key) {
		Object obj = this.get(key);
		// Blocks on the future; any failure while waiting is reported as a cache miss.
		if (obj instanceof CacheFuture) {
			try {
				obj = ((CacheFuture)obj).get();
			}
			catch (Exception e) {
				obj = null;
			}
		}
		return (byte[])obj;
	}
	
	
	public long getDefaultTimeoutMillis() {
		return this.defaultExpirationMillis;
	}
	
	public long getMaxItems() {
		return this.maxCacheSize;
	}
	
	private void initialize(int percentSticky) {
		int size = this.estimateHashedCollectionSize(this.maxCacheSize);
		this.internalCache = new HashMap<String, LocalMemcacheEntry>(size);
		// Integer division: 1000 items at 10 percent give 100 slots, while a very small cache can
		// give 0 slots, in which case addMRU does nothing.
		this.maxStickyItems = this.maxCacheSize * percentSticky
				/ 100;
		this.cacheStickyItems = new Object[this.maxStickyItems];
	}
	
	
	@Override
	public void purgeAllItems() {
		synchronized (this.internalCacheLock) {
			Set<String> set = this.internalCache.keySet();
			Iterator<String> iterator = set.iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				LocalMemcacheEntry entry = this.internalCache.get(key);
				this.removeManagedItem(entry);
				iterator.remove();
			}
		}
	}
	
	
	public void purgeExpiredItems() {
		long ms = System.currentTimeMillis();
		Date now = new Date(ms);
		
		synchronized (this.internalCacheLock) {
			Set<String> set = this.internalCache.keySet();
			Iterator<String> iterator = set.iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				LocalMemcacheEntry entry = this.internalCache.get(key);
				// Entries that are past their time or whose soft reference was cleared are
				// dropped; a collected value yields null, so no expired() call happens for it.
				if (entry.willExpireBy(now) || entry.wasCollected()) {
					this.removeManagedItem(entry);
					iterator.remove();
				}
			}
		}
	}
	
	
	public Object remove(String key) {
		synchronized (this.internalCacheLock) {
			LocalMemcacheEntry entry = this.internalCache.remove(key);
			if (entry != null) {
				// A live entry's value is returned without an expired() call, which leaves the
				// caller holding it; an expired entry is notified and reported as null.
				if (!entry.hasExpired()) {
					return entry.get();
				} else {
					this.removeManagedItem(entry);
				}
			}
			return null;
		}
	}
	
	
	
	public byte[] removeBytes(String key) {
		Object obj = this.remove(key);
		if (obj instanceof CacheFuture) {
			// A pending future is treated as absent and is not awaited.
			obj = null;
		}
		return (byte[])obj;
	}
	
	
	private void removeManagedItem(LocalMemcacheEntry entry) {
		Object object = entry.get();
		if (object instanceof IManagedItem) {
			IManagedItem managedItem = (IManagedItem) object;
			managedItem.expired();
		}
	}
	
	
	public void set(String key, Object item, Date expiration) {
		synchronized (this.internalCacheLock) {
			// When the map is full, a new key is silently ignored, but an existing key can still
			// be replaced; with 1000 of 1000 entries only updates succeed.
			if (this.internalCache.size() >= this.maxCacheSize
					&& !this.internalCache.containsKey(key)) {
				// cache is full; new keys are not added
				return;
			}
			LocalMemcacheEntry entry = new LocalMemcacheEntry(item, expiration);
			// The old value is told it expired before the new entry takes its place.
			if (this.internalCache.containsKey(key)) {
				LocalMemcacheEntry old = this.internalCache.get(key);
				this.removeManagedItem(old);
			}
			this.internalCache.put(key, entry);
			this.addMRU(item);
		}
	}
	
	
	
	public void setBytes(String key, byte[] item, Date expiration) {
		this.set(key, item, expiration);
	}

	
	@Override
	public int size() {
		synchronized (this.internalCacheLock) {
			return this.internalCache.size();
		}
	}
	
	
	public void update(String key, Object item, Date expiration) {
		synchronized (this.internalCacheLock) {
			// Unlike set, update never adds a key; an absent key leaves the cache unchanged.
			if (this.internalCache.containsKey(key)) {
				LocalMemcacheEntry old = this.internalCache.get(key);
				this.removeManagedItem(old);
				
				LocalMemcacheEntry entry = new LocalMemcacheEntry(item, expiration);
				this.internalCache.put(key, entry);
				this.addMRU(item);
			}
		}
	}
	
	
	public void updateBytes(String key, byte[] item, Date expiration) {
		this.update(key, item, expiration);
	}
}
