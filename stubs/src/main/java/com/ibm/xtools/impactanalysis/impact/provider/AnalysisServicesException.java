// Stand-in for the impact analysis engine's provider failure: carries the HTTP headers to add to the error response.
package com.ibm.xtools.impactanalysis.impact.provider;

import com.ibm.xtools.impactanalysis.common.IAnalysisException;

import java.util.Map;

public class AnalysisServicesException extends IAnalysisException {

	private static final long serialVersionUID = 1L;

	public AnalysisServicesException(String message) {
		super(message);
	}

	public AnalysisServicesException(Throwable cause) {
		super(cause);
	}

	public AnalysisServicesException(Throwable cause, Map<String, String> responseHeaders) {
		super(cause, responseHeaders);
	}
}
