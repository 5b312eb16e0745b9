// Stand-in for the platform's RMPS configuration: the application's URL (from its settings), the JFS service URLs its
// rootservices document names, the shared HTTP client and the application's OAuth identity for work outside a request.
package com.ibm.xtools.rmps.frontservice.jaf.common;

import com.ibm.team.jfs.app.ConfigUtil;
import com.ibm.team.jfs.app.IAppStaticContext;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.http.client.HttpClientBuilder;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthContextUtil;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import org.apache.http.client.protocol.ResponseContentEncoding;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class BasicRmpsConfig {

	private static final String WEB_APP_URL_PROPERTY = "com.ibm.team.repository.server.webapp.url"; //$NON-NLS-1$
	private static final String CONSUMER_KEY_PROPERTY = "com.ibm.relm.consumerKey"; //$NON-NLS-1$
	private static final String CONSUMER_SECRET_PROPERTY = "com.ibm.relm.consumerSecret"; //$NON-NLS-1$

	private static final String JFS_NAMESPACE = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/"; //$NON-NLS-1$
	private static final String PROCESS_NAMESPACE = "http://jazz.net/xmlns/prod/jazz/process/0.6/"; //$NON-NLS-1$

	private static final Object LOCK = new Object();

	private static IAppStaticContext staticContext;

	private static BasicRmpsConfig instance;

	private final JazzHttpClient httpClient;

	private BasicRmpsConfig() {
		httpClient = HttpClientBuilder.buildOAuthProviderClient();
		httpClient.addResponseInterceptor(new ResponseContentEncoding());
	}

	public static void bindStaticContext(IAppStaticContext context) {
		synchronized (LOCK) {
			staticContext = context;
		}
	}

	/** Creates the configuration on first use; the settings and rootservices are read when a URL is first asked for. */
	public static BasicRmpsConfig createInstance() {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new BasicRmpsConfig();
			}
			return instance;
		}
	}

	public static BasicRmpsConfig getInstance() {
		return createInstance();
	}

	/** Closes the connections of the shared client; the next createInstance starts a new one. */
	public static void shutdown() {
		synchronized (LOCK) {
			if (instance != null) {
				instance.httpClient.getConnectionManager().shutdown();
				instance = null;
			}
		}
	}

	public JazzHttpClient getJazzHttpClient() {
		return httpClient;
	}

	/**
	 * The identity of the application: the OAuth defaults of the application's static context, with the empty
	 * access token and the consumer of the settings where the static context holds none.
	 */
	public HttpContext getApplicationContext() {
		IAppStaticContext context;
		synchronized (LOCK) {
			context = staticContext;
		}
		BasicHttpContext applicationContext = new BasicHttpContext(context == null ? null : OAuthContextUtil.getAppContext(context));
		if (OAuthContextUtil.getOAuthAccessToken(applicationContext) == null) {
			OAuthContextUtil.setOAuthAccessToken(applicationContext, new OAuthAccessToken("", "")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (OAuthContextUtil.getOAuthConsumerProperties(applicationContext) == null) {
			OAuthContextUtil.setOAuthConsumerProperties(applicationContext,
					new OAuthConsumerProperties(getProperty(CONSUMER_KEY_PROPERTY), getProperty(CONSUMER_SECRET_PROPERTY)));
		}
		return applicationContext;
	}

	/** The application's public root URL (the webapp URL of the settings). */
	public String getPublicRootUrl() {
		String url = getProperty(WEB_APP_URL_PROPERTY);
		if (url == null) {
			throw new RmpsRuntimeException(503, "The application setting " + WEB_APP_URL_PROPERTY + " is not set"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return url.trim();
	}

	public String getRmpsFrontSideUrl() {
		return getPublicRootUrl();
	}

	public String getRootServicesUrl() {
		return getPublicRootUrl() + "/rootservices"; //$NON-NLS-1$
	}

	public String getStorageServiceUrl() {
		return getService(JFS_NAMESPACE, "storage"); //$NON-NLS-1$
	}

	public String getBulkServiceUrl() {
		return getService(JFS_NAMESPACE, "bulkOperations"); //$NON-NLS-1$
	}

	public String getChangesUrl() {
		return getService(JFS_NAMESPACE, "changes"); //$NON-NLS-1$
	}

	public String getQueryServiceUrl() {
		return getService(JFS_NAMESPACE, "query"); //$NON-NLS-1$
	}

	public String getCurrentUserServiceUrl() {
		return getService(JFS_NAMESPACE, "currentUser"); //$NON-NLS-1$
	}

	public String getProjectAreasServiceUrl() {
		return getService(PROCESS_NAMESPACE, "projectAreas"); //$NON-NLS-1$
	}

	public String getProcessSecurityServiceUrl() {
		return getService(PROCESS_NAMESPACE, "processSecurity"); //$NON-NLS-1$
	}

	/** @return the URL the rootservices document names for the service; a missing one throws */
	private String getService(String namespace, String name) {
		RootServicesUtil rootServices = RootServicesUtil.instance(getRootServicesUrl());
		if (rootServices == null) {
			throw new RmpsRuntimeException(503, "Cannot read the root services " + getRootServicesUrl()); //$NON-NLS-1$
		}
		String url = rootServices.getService(namespace, name);
		if (url == null) {
			throw new RmpsRuntimeException("The root services name no service " + namespace + name); //$NON-NLS-1$
		}
		return url;
	}

	private static String getProperty(String name) {
		return ConfigUtil.getConfigurationPropertiesService().getAllProperties().get(name);
	}
}
