// Stand-in for the application server's HTTP client: a real HttpClient that signs each request with the OAuth identity of the request's context (or else of the calling thread's context) and answers BasicHttpResponses.
package com.ibm.team.jfs.app.http.client;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.oauth.OAuthHelper;

@SuppressWarnings("deprecation")
public class JazzHttpClient extends DefaultHttpClient {

	public JazzHttpClient(ClientConnectionManager connectionManager) {
		super(connectionManager);
		addRequestInterceptor(new HttpRequestInterceptor() {
			public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
				OAuthHelper.REQUEST_SIGNER.process(request, context);
				if (!request.containsHeader(HttpHeaders.AUTHORIZATION)) {
					OAuthHelper.REQUEST_SIGNER.process(request, ThreadContext.get());
				}
			}
		});
	}

	/** @return a new context for requests of this client; callers put the OAuth token and consumer into it */
	public HttpContext createDefaultHttpContext() {
		return new BasicHttpContext();
	}

	@Override
	public CloseableHttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
		return new Response(super.execute(request));
	}

	@Override
	public CloseableHttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException, ClientProtocolException {
		return new Response(super.execute(request, context));
	}

	@Override
	public CloseableHttpResponse execute(HttpHost target, HttpRequest request) throws IOException, ClientProtocolException {
		return new Response(super.execute(target, request));
	}

	@Override
	public CloseableHttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException, ClientProtocolException {
		return new Response(super.execute(target, request, context));
	}

	/** A plain response (callers cast to BasicHttpResponse) whose entity still streams from the connection. */
	static final class Response extends BasicHttpResponse implements CloseableHttpResponse {
		private final CloseableHttpResponse original;

		Response(CloseableHttpResponse original) {
			super(original.getStatusLine());
			this.original = original;
			setHeaders(original.getAllHeaders());
			setEntity(original.getEntity());
			setParams(original.getParams());
		}

		public void close() throws IOException {
			EntityUtils.consumeQuietly(getEntity());
			original.close();
		}
	}
}
