/*
 * Signals that LQE demands authorization: the authorization URL is sent as an
 * "X-lqe-web-oauth-url" response header, inserted into the localized user-action text and returned
 * by getAuthUrl.
 */
package com.ibm.relm.lqe;

import com.ibm.relm.frontservice.MessageBoxException;

public class LqeUnauthorizedException extends MessageBoxException {

   private final String authUrl;

   public LqeUnauthorizedException(String authUrl)
   {
      super(Type.ERROR, Messages.getClientString("LqeUnauthorizedException.lqeNotAuthorized"));
      addResponseHeader("X-lqe-web-oauth-url", authUrl);
      this.authUrl = authUrl;
      setUserAction(Messages.getClientString("LqeUnauthorizedException.lqeNotAuthorized$useraction", this.authUrl));
   }

   public String getAuthUrl()
   {
      return authUrl;
   }
}
