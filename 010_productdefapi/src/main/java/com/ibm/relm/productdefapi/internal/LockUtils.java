/*
 * Hands out one UriLock per resource URI from a shared registry and counts how many callers are
 * using or waiting on each lock. Registry changes happen under one global monitor, but waiting for
 * a lock happens outside it, so contention on one URI does not block other URIs. Each successful
 * grantLock must be paired with one releaseLock. The lock leaves the registry when its use count
 * falls to zero. An MXBean exposes the lock count and URIs, and can clear all locks.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.Uri;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class LockUtils {
	
	public interface LockInfoMXBean {
		int getNumberOfLocks();
		String[] getLockUris();
		void setClearAllLocks();
	}
	
	public static class LockInfoMXBeanImpl implements LockInfoMXBean {
		
		@Override
		public int getNumberOfLocks() {
			synchronized (LOCK) {
				// Reads under the global monitor so the count agrees with concurrent grant and
				// release calls.
				return lockForUri.size();
			}
		}
		
		@Override
		public String[] getLockUris() {
			synchronized (LOCK) {
				Set<Uri> uris = lockForUri.keySet();
				String[] uriStrings = new String[uris.size()];
				int index = 0;
				for (Uri uri : uris) {
					uriStrings[index] = uri.asUriString();
					index++;
				}
				return uriStrings;
			}
		}
		
		@Override
		public void setClearAllLocks() {
			LockUtils.clearAllLocks();
		}
	}
	
	
	private static final Object LOCK = new Object();
	
	/**
	 * Read once, when the class is loaded; property changes after that are not picked up.
	 */
	private static final long LOCK_MAX_ACQUIRE_TIME_MILLIS = ProductDefinitionProperties.getLockMaxAcquireTimeMillis();
	
	private static Map<Uri, UriLock> lockForUri = new HashMap<Uri, UriLock>();
	
	static {
		// Registration runs at class initialization, before any lock is granted.
		ProductDefinitionUtils.registerMbean(LockUtils.class.getName(), new LockInfoMXBeanImpl());
	}

	private LockUtils() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Do not instantiate");
	}
	
	static UriLock grantLock(Uri lockForResourceUri, long maxAcquireTimeMillis) throws ProductDefinitionException {
		UriLock lock = null;
		synchronized (LOCK) {
			
			lock = lockForUri.get(lockForResourceUri);
			if (lock == null) {
				lock = new UriLock(lockForResourceUri);
				lockForUri.put(lockForResourceUri, lock);
			}
			// The count is raised before waiting, so a concurrent release cannot remove a lock
			// that others are still waiting on.
			lock.incrementUseCount();
		}
		
		try {
			// Waiting happens outside the global monitor; holding it here would stall every other
			// grant and release.
			if (!lock.tryLock(maxAcquireTimeMillis, TimeUnit.MILLISECONDS)) {
				
				synchronized (LOCK) {
					
					int useCount = lock.decrementAndGetUseCount();
					if (useCount <= 0) {
						lockForUri.remove(lock.getUri());
					}
				}
				throw new ProductDefinitionInternalException(Arrays.asList(new PdError(ErrorDefinition.RESOURCE_CONTENTION)
				, new PdError(ErrorDefinition.COULD_NOT_ACQUIRE_LOCK_WITHIN_TIME, Arrays.<Serializable>asList(lockForResourceUri, maxAcquireTimeMillis))));
			}
		}
		catch (InterruptedException ie) {
			// Restores the interrupt flag so that callers can still see the interruption, then
			// undoes the count as on timeout.
			Thread.currentThread().interrupt();
			synchronized (LOCK) {
				int useCount = lock.decrementAndGetUseCount();
				if (useCount <= 0) {
					lockForUri.remove(lock.getUri());
				}
			}
			throw new ProductDefinitionInternalException(Arrays.asList(new PdError(ErrorDefinition.RESOURCE_CONTENTION)));
			
		}
		return lock;
	}
	
	static UriLock grantLock(Uri lockForResourceUri) throws ProductDefinitionException {
		return grantLock(lockForResourceUri, LOCK_MAX_ACQUIRE_TIME_MILLIS);
	}
	
	
	static void releaseLock(UriLock lock) {
		synchronized (LOCK) {
			// The count is lowered and the lock removed before unlocking, all under the global
			// monitor, so a new grant for the same URI creates or finds a consistent entry.
			int useCount = lock.decrementAndGetUseCount();
			if (useCount <= 0) {
				lockForUri.remove(lock.getUri());
			}
			lock.unlock();
		}
	}
	
	
	public static void clearAllLocks() {
		synchronized (LOCK) {
			for (UriLock lock : lockForUri.values()) {
				lock.unlock();
			}
			lockForUri.clear();
		}
	}
}
