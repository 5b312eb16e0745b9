/*
 * Wraps one cached value in a soft reference so the garbage collector may drop it under memory
 * pressure. IManagedItem values are also held strongly, so they stay reachable while the entry
 * exists. The entry also carries the time at which it expires.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.team.jfs.app.cache.IManagedItem;

import java.lang.ref.SoftReference;
import java.sql.Date;

class LocalMemcacheEntry {
	
	private SoftReference<Object> reference = null;
	private Object stickyReference = null;
	private Date expiration = null;
	
	public LocalMemcacheEntry(Object item, Date expiration) {
		if (item != null) {
			this.reference = new SoftReference<Object>(item);
			// Managed items keep a strong reference so that the soft reference cannot be cleared
			// for them.
			if (item instanceof IManagedItem) {
				this.stickyReference = item;
			}
		}
		this.expiration = expiration;
	}
	
	private Object getStickyReference() {
		return this.stickyReference;
	}
	
	
	public Object get() {
		if (this.reference == null) {
			return null;
		}
		return this.reference.get();
	}
	
	public boolean hasExpired() {
		long ms = System.currentTimeMillis();
		Date now = new Date(ms);
		// Expired means strictly after the stored time; at exactly that time the entry is still
		// live.
		return now.after(this.expiration);
	}
	
	public void set(Object item) {
		if (item != null) {
			this.reference = new SoftReference<Object>(item);
		}
		else {
			this.reference = null;
			this.stickyReference = null;
		}
	}
	
	public boolean wasCollected() {
		if (this.reference != null && this.reference.get() == null) {
			return true;
		}
		return false;
	}
	
	public boolean willExpireBy(Date by) {
		return by.after(this.expiration);
	}

}
