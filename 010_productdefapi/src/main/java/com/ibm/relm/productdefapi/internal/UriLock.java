/*
 * A reentrant lock bound to one URI, carrying a synchronized use count that callers raise and
 * lower.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.Uri;

import java.util.concurrent.locks.ReentrantLock;

class UriLock extends ReentrantLock {

	/** generated **/
	private static final long serialVersionUID = 1L;

	private final Uri uri;
	private int useCount = 0;

	UriLock(Uri uri) {
		this.uri = uri;
	}

	Uri getUri() {
		return uri;
	}

	synchronized void incrementUseCount() {

		++useCount;
	}

	/**
	 * Returns the count after decrementing, so a caller can see when it reaches zero.
	 */
	synchronized int decrementAndGetUseCount() {

		--useCount;
		return useCount;
	}
}
