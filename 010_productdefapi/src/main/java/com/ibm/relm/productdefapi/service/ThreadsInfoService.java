/*
 * Serves GET on productdef/threadsinfo with a plain-text report of every live thread's id, name
 * and stack frames. The handler calls checkForJfsAdminUser first, then sets status 200 and a UTF-8
 * body built by getThreadsInfo, and always consumes the request entity.
 */
package com.ibm.relm.productdefapi.service;

import java.nio.charset.UnsupportedCharsetException;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;

public class ThreadsInfoService extends RmpsFrontService {

	/**
	 * Register a handler for HTTP GET requests to the
	 *    threads info URL.
	 *
	 * @see com.ibm.relm.frontservice.jaf.RmpsFrontService#registerRmpsServices
	 */
	public ThreadsInfoService() {
		registerRmpsService(Method.GET, "productdef", "threadsinfo");
	}
	
	/**
	 * Handle HTTP GET requests for thread information.
	 * Return the stack traces of all threads that are currently alive.
	 */
	@Override
	protected void rmpsGet(HttpRequest req, HttpResponse resp) throws RmpsRuntimeException {
		
		try {
			checkForJfsAdminUser(req);
			resp.setStatusCode(HttpStatus.SC_OK);
			resp.setEntity(new StringEntity(getThreadsInfo(), "UTF-8"));
		} catch (UnsupportedCharsetException ex) {
			throw new RmpsRuntimeException(ex);
		} finally {
			ProductDefinitionUtils.consumeEntity(req);
		}
	}
	
	private String getThreadsInfo() {
		StringBuilder report = new StringBuilder();
		report.append("All threads that are currently alive\n");
		// Thread.getAllStackTraces takes a snapshot of live threads. Map order is unspecified, and
		// a thread's frame array may be empty.
		for (Map.Entry<Thread, StackTraceElement[]> threadEntry : Thread.getAllStackTraces().entrySet()) {
			Thread thread = threadEntry.getKey();
			// MessageFormat formats the long id as a locale number, so an id of 1234 appears as
			// "1,234" in an English locale.
			String  threadReport = MessageFormat.format("\nThread id {0} \"{1}\"\n", thread.getId(), thread.getName());
			report.append(threadReport);
			for (StackTraceElement stackItem : threadEntry.getValue()) {
				report
					.append("    ")
					.append(stackItem.toString())
					.append('\n');
			}
		}
		return report.toString();
	}
}
