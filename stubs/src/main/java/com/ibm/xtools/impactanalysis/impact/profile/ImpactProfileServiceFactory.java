// Stand-in for the impact analysis profile service factory: stores sample profiles in the impact profile storage area.
package com.ibm.xtools.impactanalysis.impact.profile;

import com.ibm.xtools.impactanalysis.common.IRHConstants;
import com.ibm.xtools.impactanalysis.impact.config.ContentPackageDeployer;

public class ImpactProfileServiceFactory {

	public static IImpactProfileService createImpactProfileService() {
		return (request, response, folderName, contentPackageDirectory, projectAreaUuid, deployedConfigurations) -> ContentPackageDeployer
				.deploy(request, contentPackageDirectory, IRHConstants.RH_IMPACT_ANALYSIS_PROFILE_STORE_NAME, projectAreaUuid);
	}
}
