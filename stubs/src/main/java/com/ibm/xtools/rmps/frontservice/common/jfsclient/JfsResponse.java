// Stand-in for the platform's JFS response: the HttpResponse a JFS client received for a request, with readers for body and headers.
package com.ibm.xtools.rmps.frontservice.common.jfsclient;

import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class JfsResponse {

	private final JfsRequest request;

	private final HttpResponse response;

	public JfsResponse(JfsRequest request, HttpResponse response) {
		this.request = request;
		this.response = response;
	}

	public JfsRequest getRequest() {
		return request;
	}

	public HttpResponse getResponse() {
		return response;
	}

	public int getStatusCode() {
		return response.getStatusLine().getStatusCode();
	}

	public Header[] getHeaders() {
		return response.getAllHeaders();
	}

	/** @return the value of the first header with this name, or null */
	public String getResponseHeaderValue(String name) {
		Header header = response.getFirstHeader(name);
		return header == null ? null : header.getValue();
	}

	public String getETag() {
		return getResponseHeaderValue("ETag"); //$NON-NLS-1$
	}

	public String getLocation() {
		return getResponseHeaderValue("Location"); //$NON-NLS-1$
	}

	public String getContentType() {
		HttpEntity entity = response.getEntity();
		if (entity != null && entity.getContentType() != null) {
			return entity.getContentType().getValue();
		}
		return getResponseHeaderValue("Content-Type"); //$NON-NLS-1$
	}

	public HttpEntity getEntity() {
		return response.getEntity();
	}

	/** @return the body; an empty stream when the response has none */
	public InputStream getResponseBodyAsStream() {
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			return new ByteArrayInputStream(new byte[0]);
		}
		try {
			return entity.getContent();
		} catch (IOException e) {
			throw new RmpsRuntimeException(e);
		}
	}

	public byte[] getResponseBodyAsBytes() {
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			return new byte[0];
		}
		try {
			return EntityUtils.toByteArray(entity);
		} catch (IOException e) {
			throw new RmpsRuntimeException(e);
		}
	}

	/** @param charset the charset used when the response names none */
	public String getResponsBodyAsString(String charset) {
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			return ""; //$NON-NLS-1$
		}
		try {
			return EntityUtils.toString(entity, charset);
		} catch (IOException e) {
			throw new RmpsRuntimeException(e);
		}
	}

	/** Status line, headers and body as text (the body is read, so the response is consumed). */
	public String dumpResponseToString() {
		StringBuilder dump = new StringBuilder(String.valueOf(request)).append('\n');
		dump.append(response.getStatusLine()).append('\n');
		for (Header header : response.getAllHeaders()) {
			dump.append(header.getName()).append(": ").append(header.getValue()).append('\n'); //$NON-NLS-1$
		}
		return dump.append('\n').append(getResponsBodyAsString("UTF-8")).toString(); //$NON-NLS-1$
	}

	/** Gives the target response the status line of this response. */
	public void transferResponseStatusLine(HttpResponse target) {
		target.setStatusLine(response.getStatusLine());
	}

	/** Copies the end-to-end headers of this response to the target response. */
	public void transferResponseHeaders(HttpResponse target) {
		for (Header header : response.getAllHeaders()) {
			String name = header.getName();
			if (!"Transfer-Encoding".equalsIgnoreCase(name) && !"Connection".equalsIgnoreCase(name) //$NON-NLS-1$ //$NON-NLS-2$
					&& !"Content-Length".equalsIgnoreCase(name)) { //$NON-NLS-1$
				target.addHeader(header);
			}
		}
	}

	/** Hands the body of this response on to the target response. */
	public void transferResponseEntity(HttpResponse target) {
		target.setEntity(response.getEntity());
	}
}
