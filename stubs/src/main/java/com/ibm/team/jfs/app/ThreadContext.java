// Stand-in for the application server's per-thread HTTP context: holds the HttpContext (OAuth token, consumer) of the request a thread serves.
package com.ibm.team.jfs.app;

import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public final class ThreadContext {

	private static final ThreadLocal<HttpContext> CONTEXT = new ThreadLocal<HttpContext>();

	private ThreadContext() {
	}

	/** The context of the current thread; a thread without one gets a new empty context. */
	public static HttpContext get() {
		HttpContext context = CONTEXT.get();
		if (context == null) {
			context = new BasicHttpContext();
			CONTEXT.set(context);
		}
		return context;
	}

	/** Sets the context of the current thread; null clears it. */
	public static void set(HttpContext context) {
		if (context == null) {
			CONTEXT.remove();
		} else {
			CONTEXT.set(context);
		}
	}
}
