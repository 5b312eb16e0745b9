// Stand-in for the platform's unchecked RMPS exception: an HTTP status (500 unless given) with message, error code and,
// for failed JFS calls, the response body and headers; reportRdf describes it as RDF for logs.
package com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.xtools.rmpx.common.IConstants;
import com.ibm.xtools.rmpx.common.exceptions.JfsCommonException;
import com.ibm.xtools.rmpx.common.log.RmpxLog;

import java.io.StringWriter;

import org.apache.http.Header;

public class RmpsRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private static final String REPORT_NAMESPACE = "http://jazz.net/xmlns/rmps/error/1.0/"; //$NON-NLS-1$

	protected int status = 500;

	protected String message;

	private IConstants.RMPS_ERROR_CODES errorCode;

	private String responseBody;

	private Header[] responseHeaders = new Header[0];

	public RmpsRuntimeException() {
		super();
	}

	public RmpsRuntimeException(String message) {
		super(message);
		this.message = message;
	}

	public RmpsRuntimeException(String message, Throwable cause) {
		super(message, cause);
		this.message = message;
		takeStatusOf(cause);
	}

	public RmpsRuntimeException(Throwable cause) {
		super(cause);
		this.message = cause == null ? null : cause.getMessage();
		takeStatusOf(cause);
	}

	public RmpsRuntimeException(int status, String message) {
		super(message);
		this.status = status;
		this.message = message;
	}

	public RmpsRuntimeException(int status, IConstants.RMPS_ERROR_CODES errorCode, String message) {
		this(status, message);
		this.errorCode = errorCode;
	}

	/** A failed JFS call: the status, body and headers of its response. */
	public RmpsRuntimeException(int status, String message, String responseBody, Header[] responseHeaders) {
		this(status, message);
		this.responseBody = responseBody;
		if (responseHeaders != null) {
			this.responseHeaders = responseHeaders;
		}
	}

	/** A wrapped JFS or HTTP failure keeps its status. */
	private void takeStatusOf(Throwable cause) {
		if (cause instanceof JfsCommonException && ((JfsCommonException) cause).getStatusCode() > 0) {
			this.status = ((JfsCommonException) cause).getStatusCode();
		} else if (cause instanceof RmpsRuntimeException) {
			this.status = ((RmpsRuntimeException) cause).getStatusCode();
		} else if (cause instanceof JfsHttpException) {
			this.status = ((JfsHttpException) cause).getStatusCode();
		}
	}

	public int getStatusCode() {
		return status;
	}

	public IConstants.RMPS_ERROR_CODES getErrorCode() {
		return errorCode;
	}

	/** @return the body of the failed JFS response, or null */
	public String getResponseBody() {
		return responseBody;
	}

	public Header[] getResponseHeaders() {
		return responseHeaders;
	}

	/** @return the first cause below the chain of RmpsRuntimeExceptions that wraps it, or null */
	public Throwable getRuntimeCause() {
		Throwable cause = getCause();
		while (cause instanceof RmpsRuntimeException && cause.getCause() != null) {
			cause = cause.getCause();
		}
		return cause;
	}

	public RmpxLog getLog() {
		return RmpxLog.getLog(getClass());
	}

	/**
	 * Describes the exception as RDF/XML: status, error code, message, the request it failed for, the body of the
	 * failed response and the message of the cause.
	 */
	public String reportRdf(String requestString, Object context) {
		Model model = ModelFactory.createDefaultModel();
		model.setNsPrefix("err", REPORT_NAMESPACE); //$NON-NLS-1$
		Resource report = model.createResource();
		report.addProperty(model.createProperty(REPORT_NAMESPACE, "status"), Integer.toString(status)); //$NON-NLS-1$
		addIfSet(model, report, "errorCode", errorCode == null ? null : errorCode.name()); //$NON-NLS-1$
		addIfSet(model, report, "message", getMessage()); //$NON-NLS-1$
		addIfSet(model, report, "request", requestString); //$NON-NLS-1$
		addIfSet(model, report, "context", context == null ? null : context.toString()); //$NON-NLS-1$
		addIfSet(model, report, "responseBody", responseBody); //$NON-NLS-1$
		Throwable cause = getRuntimeCause();
		addIfSet(model, report, "cause", cause == null ? null : cause.toString()); //$NON-NLS-1$
		StringWriter writer = new StringWriter();
		model.write(writer, "RDF/XML"); //$NON-NLS-1$
		return writer.toString();
	}

	private static void addIfSet(Model model, Resource report, String name, String value) {
		if (value != null) {
			report.addProperty(model.createProperty(REPORT_NAMESPACE, name), value);
		}
	}
}
