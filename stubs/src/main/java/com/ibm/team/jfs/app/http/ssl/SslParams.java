// Stand-in for the application server's SSL switch: records in the client's params whether any server certificate is trusted.
package com.ibm.team.jfs.app.http.ssl;

import org.apache.http.params.HttpParams;

public final class SslParams {

	/** Parameter that tells whether the client trusts any server certificate. */
	public static final String SSL_NAIVE = "com.ibm.team.jfs.app.http.ssl.naive"; //$NON-NLS-1$

	private SslParams() {
	}

	public static void setSslNaive(HttpParams params, boolean naive) {
		params.setBooleanParameter(SSL_NAIVE, naive);
	}

}
