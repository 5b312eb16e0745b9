package com.ibm.relm.serverrename;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.team.jfs.app.util.renameurlprovider.BaseRenameVerificationURLProviderService;

/**
* Provides URLs required by the Jazz Foundation Server for the rename 
* verification support.
* 
* The fronting application home URL is the RELM front side URL from
* the RELM configuration, or <code>null</code> if no configuration is available.
*
*/
public class ServerRenameVerificationUrlProvider extends
		BaseRenameVerificationURLProviderService {

	@Override
	public String getFrontingAppHomeUrl() {
		RELMConfig config = RELMConfig.getInstance();
		
		// Without a configuration the caller gets null for the home URL, not an exception.
		if(config != null) {
			return config.getRelmFrontSideUrl();
		}
		
		return null;
	}

}
