// Stand-in for the platform's JFS request: wraps the HttpCore request that a JFS client sends to the target host.
package com.ibm.xtools.rmps.frontservice.common.jfsclient;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;

public class JfsRequest {

	protected HttpRequest httpRequest;

	protected HttpHost host;

	private boolean convertURLsInRequest = true;

	private boolean convertURLsInResponse = true;

	public JfsRequest() {
	}

	/** Sets the request to send; its request-line URI must be absolute and names the target host. */
	public void setRequest(HttpRequest httpRequest) {
		this.httpRequest = httpRequest;
		this.host = URIUtils.extractHost(URI.create(httpRequest.getRequestLine().getUri()));
	}

	public HttpRequest getRequest() {
		return httpRequest;
	}

	public HttpHost getHost() {
		return host;
	}

	public void addHeader(String name, String value) {
		httpRequest.addHeader(name, value);
	}

	public void setHeader(String name, String value) {
		httpRequest.setHeader(name, value);
	}

	/** Whether front-side URLs in the request are to be mapped to storage URLs (kept as a flag). */
	public void setConvertURLsInRequest(boolean convert) {
		this.convertURLsInRequest = convert;
	}

	public boolean isConvertURLsInRequest() {
		return convertURLsInRequest;
	}

	/** Whether storage URLs in the response are to be mapped to front-side URLs (kept as a flag). */
	public void setConvertURLsInResponse(boolean convert) {
		this.convertURLsInResponse = convert;
	}

	public boolean isConvertURLsInResponse() {
		return convertURLsInResponse;
	}

	/** Sends the text as the body; without a content type no Content-Type is set from the body. */
	public void setRequestBody(String body, String contentType, String charset) {
		String encoding = charset != null ? charset : "UTF-8"; //$NON-NLS-1$
		ByteArrayEntity entity = new ByteArrayEntity(body.getBytes(java.nio.charset.Charset.forName(encoding)));
		if (contentType != null) {
			entity.setContentType(charset != null ? ContentType.create(contentType, charset).toString() : contentType);
		}
		setEntity(entity);
	}

	public void setRequestBody(byte[] body, String contentType) {
		ByteArrayEntity entity = new ByteArrayEntity(body);
		entity.setContentType(contentType);
		setEntity(entity);
	}

	public void setRequestBody(File file, String contentType) {
		FileEntity entity = new FileEntity(file);
		entity.setContentType(contentType);
		setEntity(entity);
	}

	public void setRequestBody(InputStream body, int length, String contentType) {
		InputStreamEntity entity = new InputStreamEntity(body, length);
		entity.setContentType(contentType);
		setEntity(entity);
	}

	private void setEntity(HttpEntity entity) {
		if (!(httpRequest instanceof HttpEntityEnclosingRequest)) {
			throw new IllegalStateException(httpRequest.getRequestLine().getMethod() + " requests have no body"); //$NON-NLS-1$
		}
		((HttpEntityEnclosingRequest) httpRequest).setEntity(entity);
	}

	@Override
	public String toString() {
		return httpRequest == null ? "(no request)" : httpRequest.getRequestLine().toString(); //$NON-NLS-1$
	}
}
