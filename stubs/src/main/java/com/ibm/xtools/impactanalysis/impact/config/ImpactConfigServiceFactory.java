// Stand-in for the impact analysis configuration service factory: stores sample configurations in the impact configuration storage area.
package com.ibm.xtools.impactanalysis.impact.config;

import com.ibm.xtools.impactanalysis.common.IRHConstants;

public class ImpactConfigServiceFactory {

	public static IImpactConfigService createImpactConfigService() {
		return (request, response, folderName, contentPackageDirectory, projectAreaUuid) -> ContentPackageDeployer.deploy(request,
				contentPackageDirectory, IRHConstants.RH_IMPACT_ANALYSIS_CONFIG_STORE_NAME, projectAreaUuid);
	}
}
