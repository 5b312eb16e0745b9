/*
 * An unchecked exception that can carry a map of response headers alongside its message or cause.
 * Constructors that take no map store an empty immutable map.
 */
package com.ibm.xtools.impactanalysis.common;

import java.util.Collections;
import java.util.Map;

public class IAnalysisException extends RuntimeException {
	private Map<String,String> responseHeaders; 
	private static final long serialVersionUID = 1L;

	public IAnalysisException(String message, Throwable cause) {
		super(message, cause);
		responseHeaders = Collections.emptyMap();
	}

	public IAnalysisException(String message){
		this(message, null);
	}

	public IAnalysisException(Throwable cause){
		super(cause);
		responseHeaders = Collections.emptyMap();
	}
	/**
	 * The map is stored as passed, so a null argument makes getResponseHeaders return null.
	 */
	public IAnalysisException(Throwable cause, Map<String, String> responseHeaders) {
		super(cause);
		this.responseHeaders = responseHeaders;
	}
	public Map<String,String> getResponseHeaders(){
		return responseHeaders;
	}
}
