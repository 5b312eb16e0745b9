// Stand-in for the application server's OAuth context helper: keeps token, consumer and provider in an HttpContext
// (per request) or as the defaults of the application's static context (for work outside a request).
package com.ibm.team.jfs.app.oauth;

import com.ibm.team.jfs.app.IAppStaticContext;

import java.util.Map;
import java.util.WeakHashMap;

import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public final class OAuthContextUtil {

	public static final String ACCESS_TOKEN = "com.ibm.team.jfs.oauth.accessToken"; //$NON-NLS-1$
	public static final String CONSUMER = "com.ibm.team.jfs.oauth.consumer"; //$NON-NLS-1$
	public static final String PROVIDER = "com.ibm.team.jfs.oauth.provider"; //$NON-NLS-1$

	private static final Map<IAppStaticContext, HttpContext> APP_DEFAULTS = new WeakHashMap<IAppStaticContext, HttpContext>();

	private OAuthContextUtil() {
	}

	public static void setOAuthAccessToken(HttpContext context, OAuthAccessToken token) {
		context.setAttribute(ACCESS_TOKEN, token);
	}

	public static void setOAuthConsumerProperties(HttpContext context, OAuthConsumerProperties consumer) {
		context.setAttribute(CONSUMER, consumer);
	}

	public static void setOAuthProviderProperties(HttpContext context, OAuthProviderProperties provider) {
		context.setAttribute(PROVIDER, provider);
	}

	public static void setOAuthAccessToken(IAppStaticContext context, OAuthAccessToken token) {
		setOAuthAccessToken(getAppContext(context), token);
	}

	public static void setOAuthConsumerProperties(IAppStaticContext context, OAuthConsumerProperties consumer) {
		setOAuthConsumerProperties(getAppContext(context), consumer);
	}

	public static void setOAuthProviderProperties(IAppStaticContext context, OAuthProviderProperties provider) {
		setOAuthProviderProperties(getAppContext(context), provider);
	}

	public static OAuthAccessToken getOAuthAccessToken(HttpContext context) {
		return context == null ? null : (OAuthAccessToken) context.getAttribute(ACCESS_TOKEN);
	}

	public static OAuthConsumerProperties getOAuthConsumerProperties(HttpContext context) {
		return context == null ? null : (OAuthConsumerProperties) context.getAttribute(CONSUMER);
	}

	public static OAuthProviderProperties getOAuthProviderProperties(HttpContext context) {
		return context == null ? null : (OAuthProviderProperties) context.getAttribute(PROVIDER);
	}

	/** The OAuth defaults of the application (token, consumer, provider set on its static context). */
	public static synchronized HttpContext getAppContext(IAppStaticContext context) {
		HttpContext httpContext = APP_DEFAULTS.get(context);
		if (httpContext == null) {
			httpContext = new BasicHttpContext();
			APP_DEFAULTS.put(context, httpContext);
		}
		return httpContext;
	}
}
