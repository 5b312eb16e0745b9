/*
 * Copies a JFS response into an outgoing HttpResponse: headers first, with CR and LF stripped by
 * neutralizeHeader, then the body re-wrapped as a UTF-8 string entity carrying the JFS content
 * type.
 */
package com.ibm.relm.frontservice.util;

import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

public class JfsUtil {
	public static void setResponse(HttpResponse response, JfsResponse jfsResponse) throws UnsupportedEncodingException  {
		String contentType = jfsResponse.getContentType();

		for (Header header : jfsResponse.getHeaders()) {
			response.setHeader(RestServiceUtil.neutralizeHeader(header.getName()), RestServiceUtil.neutralizeHeader(header.getValue()));
		}

		// available() on a byte-array stream equals the remaining byte count, so buff holds the
		// whole body after one read.
		ByteArrayInputStream bai = new ByteArrayInputStream(jfsResponse.getResponseBodyAsBytes());
		int bodyLength = bai.available();
		byte[] buff = new byte[bodyLength];

		try {
			bai.read(buff);
		}
		catch (IOException e) {
			throw new RmpsRuntimeException(e);
		}

		String temp = new String(buff,"UTF-8");

		StringEntity entity = new StringEntity(temp, "UTF-8");
		// The content encoding is cleared and the type is set after construction, overriding the
		// type that StringEntity chose.
		entity.setContentEncoding((String) null);
		entity.setContentType(contentType);
		response.setEntity(entity);
	}
}
