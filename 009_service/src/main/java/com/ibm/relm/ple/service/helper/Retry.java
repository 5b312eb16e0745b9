/*
 * Re-runs a product definition call up to five times and returns the first result that comes back
 * without an exception.
 */
package com.ibm.relm.ple.service.helper;

import com.ibm.relm.productdefapi.ProductDefinitionException;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

class Retry {
	private final static Logger log = Logger.getLogger(Retry.class);
	
	private static final int RETRY_COUNT = 5;

	/**
	 * Each ProductDefinitionException goes to a LastExceptionCaught built with HTTP 412
	 * Precondition Failed; after five failures the recorded exception is thrown.
	 */
	public static <T> T afterEtagConflict(ProductDefinitionCall<T> callable) throws ProductDefinitionException {
		LastExceptionCaught lastException = new LastExceptionCaught(HttpServletResponse.SC_PRECONDITION_FAILED);
		for (int i=0; i<RETRY_COUNT; ++i) {
			try {
				return callable.call();
			} catch (ProductDefinitionException e) {
				lastException.set(e);
			}
		}
		log.debug("Retried operation too many times without success");
		lastException.throwIfSet();
		assert false : "operation failed without saving exception";
		// Reached only if no exception was recorded, so callers then receive null.
		return null;
	}
}
