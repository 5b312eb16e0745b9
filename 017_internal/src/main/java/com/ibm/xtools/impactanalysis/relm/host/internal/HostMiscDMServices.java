/*
 * Answers data-management queries for a RELM host: the baseline URI is always null, responses wrap
 * the request and HTTP response in a JfsResponse, the project-area URI lookup is refused, and
 * every request maps to one fixed domain.
 */
package com.ibm.xtools.impactanalysis.relm.host.internal;

import com.ibm.xtools.impactanalysis.hostintegration.IHostMiscDMServices;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;

import java.util.Collection;
import java.util.Collections;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class HostMiscDMServices implements IHostMiscDMServices {

	@Override
	public String getBaselineUri(IBasicJfsClient dmClient) {
		// The dmClient argument is never read, so callers always get null.
		return null;
	}

	@Override
	public JfsResponse newJfsResponse(JfsRequest request, HttpResponse httpResponse) {
		return new JfsResponse(request, httpResponse);
	}

	@Override
	public String getProjectAreaUri(HttpRequest httpRequest) {
		// This throws on every call, and the message names the concrete runtime class.
		throw new UnsupportedOperationException(getClass().getName() + " does not support the method getProjectAreaUri");				
	}

	@Override
	public Collection<String> getProjectAreaDomains(HttpRequest httpRequest, String clusterUrl) {
		// RELM applications will have a single hard-coded domain
		// value that represents the overall RELM service as a whole
		return Collections.singleton("http://ibm.com/relm/static/domain");
	}

}
