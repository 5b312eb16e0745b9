/*
 * Sets up OAuth for an HTTP context: an implicit key service supplies a consumer key and secret
 * plus the user's access token, and both are stored in the given context.
 */
package com.ibm.relm.explorer.service.jfs;

import com.ibm.relm.explorer.service.internal.Activator;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthContextUtil;

import net.oauth.OAuthException;

import org.apache.http.protocol.HttpContext;

public class OAuthUtil {
	
	public void setOAuthClient(String userId, HttpContext context) throws OAuthException {
		IOAuthImplicitKeyService oauthImplicitKeyService = Activator.getInstance().getOAuthImplicitKeyService();
		
		// With no key service available, the context gets no OAuth data and no error is raised.
		if (oauthImplicitKeyService != null) {
			// The key pair is looked up under this class's canonical name together with the user
			// id; the same secret goes into both the consumer properties and the access token.
			IOAuthImplicitKeyService.KeyAndSecret keyAndSecret = oauthImplicitKeyService.getKeyAndSecret(OAuthUtil.class.getCanonicalName(), userId);
			OAuthConsumerProperties consumerProps = new OAuthConsumerProperties(keyAndSecret.key, keyAndSecret.secret);
			String accessTokenStr = oauthImplicitKeyService.getAccessToken(keyAndSecret.key, userId);
			OAuthAccessToken accessToken = new OAuthAccessToken(accessTokenStr, keyAndSecret.secret);
			
			OAuthContextUtil.setOAuthAccessToken(context, accessToken);
			OAuthContextUtil.setOAuthConsumerProperties(context, consumerProps);
		}
	}
}
