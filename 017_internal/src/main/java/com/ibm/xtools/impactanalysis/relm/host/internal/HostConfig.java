package com.ibm.xtools.impactanalysis.relm.host.internal;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.xtools.impactanalysis.hostintegration.IHostConfig;

/**
 * Every getter fetches the RELMConfig instance on each call and keeps nothing here, so each call
 * returns whatever that instance currently holds.
 */
public class HostConfig implements IHostConfig {

	@Override
	public String getFrontSideUrl() {
		return RELMConfig.getInstance().getRelmFrontSideUrl();
	}

	/**
	 * This URL is for the RELM service that can retrieve the user's "friends".
	 */
	@Override
	public String getFriendsUrl() {
		return RELMConfig.getInstance().getFriendsUrl();
	}

	@Override
	public String getStorageServiceUrl() {
		return RELMConfig.getInstance().getStorageServiceUrl();
	}
	
	/**
	 * This URL is for the RELM service that can retrieve project areas.
	 */
	@Override
	public String getProjectAreasServiceUrl() {
		return RELMConfig.getInstance().getProjectAreasServiceUrl();
	}

	@Override
	public String getUserServiceURL() {
		return RELMConfig.getInstance().getUserServiceURL();
	}
}
