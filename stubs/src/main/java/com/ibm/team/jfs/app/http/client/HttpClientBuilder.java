// Stand-in for the application server's HTTP client factory: builds thread-safe JazzHttpClients.
package com.ibm.team.jfs.app.http.client;

import org.apache.http.impl.conn.PoolingClientConnectionManager;

@SuppressWarnings("deprecation")
public final class HttpClientBuilder {

	private static final int MAX_CONNECTIONS = 50;

	private HttpClientBuilder() {
	}

	/** @return a client that may be shared by threads and signs each request as the caller's context says */
	public static JazzHttpClient buildOAuthProviderClient() {
		PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager();
		connectionManager.setMaxTotal(MAX_CONNECTIONS);
		connectionManager.setDefaultMaxPerRoute(MAX_CONNECTIONS);
		return new JazzHttpClient(connectionManager);
	}
}
