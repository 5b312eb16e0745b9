/*
 * Holds one ProcessSecurityData per thread: set stores it, get returns it and clear removes it.
 */
package com.ibm.relm.frontservice;

import org.apache.log4j.Logger;

public class SecurityContext {
	private static final ThreadLocal<ProcessSecurityData> threadLocalSecurityData = new ThreadLocal<ProcessSecurityData>();
	private static final Logger log = Logger.getLogger(SecurityContext.class);

	public static void set(ProcessSecurityData psd) {
		SecurityContext.threadLocalSecurityData.set(psd);
		log.debug("Set ProcessSecurityData in thread local: " + psd);
	}
	
	public static ProcessSecurityData get() {
        ProcessSecurityData psd = SecurityContext.threadLocalSecurityData.get();
        // get throws if this thread never called set, or called clear since.
        if (psd == null) {
            throw new IllegalStateException("ProcessSecurityData was never set!");
        }
		log.debug("Got ProcessSecurityData in thread local: " + psd);
		return psd;
	}

	public static void clear() {
		// Removing the entry keeps a reused thread from seeing the previous value.
		SecurityContext.threadLocalSecurityData.remove();
		log.debug("Cleared ProcessSecurityData in thread local");
	}
}
