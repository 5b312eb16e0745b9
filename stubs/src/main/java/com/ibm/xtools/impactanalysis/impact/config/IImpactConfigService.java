// Stand-in for the impact analysis configuration service: deploys the sample impact configurations of a content package.
package com.ibm.xtools.impactanalysis.impact.config;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface IImpactConfigService {

	/** @return file name to the URI of each deployed configuration */
	Map<String, String> deployContentPackage(HttpRequest request, HttpResponse response, String folderName, File contentPackageDirectory,
			String projectAreaUuid) throws IOException;
}
