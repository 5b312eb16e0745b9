// Stand-in for the impact analysis host contract: the host application's service URLs.
package com.ibm.xtools.impactanalysis.hostintegration;

public interface IHostConfig {

	String getFrontSideUrl();

	String getFriendsUrl();

	String getStorageServiceUrl();

	String getProjectAreasServiceUrl();

	String getUserServiceURL();
}
