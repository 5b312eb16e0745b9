// Stand-in for the impact analysis profile service: deploys the sample impact profiles of a content package.
package com.ibm.xtools.impactanalysis.impact.profile;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface IImpactProfileService {

	/** @param deployedConfigurations the configurations deployed from the same package before the profiles */
	void deployContentPackage(HttpRequest request, HttpResponse response, String folderName, File contentPackageDirectory,
			String projectAreaUuid, Map<String, String> deployedConfigurations) throws IOException;
}
