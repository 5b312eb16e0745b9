// Stand-in for the impact analysis host contract: miscellaneous data-management services of the host application.
package com.ibm.xtools.impactanalysis.hostintegration;

import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;

import java.util.Collection;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface IHostMiscDMServices {

	String getBaselineUri(IBasicJfsClient client);

	JfsResponse newJfsResponse(JfsRequest request, HttpResponse httpResponse);

	String getProjectAreaUri(HttpRequest httpRequest);

	Collection<String> getProjectAreaDomains(HttpRequest httpRequest, String clusterUrl);
}
