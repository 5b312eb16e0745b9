/*
 * Builds and holds one process-wide configuration for the front service, drawn from the app's
 * stored configuration properties and the JFS root services document. Callers first bind the app
 * static context through either getInstance overload or bindStaticContext; createInstance then
 * builds the single instance under LOCK, but only once the installed property is true and no
 * server rename is in progress. Construction reads the mandatory properties, fetches the root
 * services document and sets up the OAuth settings, the shared HTTP client, the two discovery
 * helpers and the SPARQL Gateway URI. Most later getters look up a service URL in the root
 * services document on first use, cache it, and throw when it is absent. Static helpers write the
 * registration and finalized flags through saveProperties, which applies only the entries that
 * differ from the stored ones.
 */
package com.ibm.relm.frontservice;

import com.ibm.relm.frontservice.internal.Activator;
import com.ibm.relm.frontservice.internal.JFSUtil;
import com.ibm.relm.frontservice.nls.Messages;
import com.ibm.relm.util.MessageHelper;
import com.ibm.team.jfs.app.ConfigUtil;
import com.ibm.team.jfs.app.IAppStaticContext;
import com.ibm.team.jfs.app.RequestParams;
import com.ibm.team.jfs.app.config.ConfigurationPropertyChangeFactory;
import com.ibm.team.jfs.app.config.ConfigurationPropertyException;
import com.ibm.team.jfs.app.config.IConfigurationPropertiesService;
import com.ibm.team.jfs.app.config.IConfigurationPropertyChange;
import com.ibm.team.jfs.app.config.IConfigurationUpdate;
import com.ibm.team.jfs.app.discovery.Discovery;
import com.ibm.team.jfs.app.discovery.DiscoveryRequestParams;
import com.ibm.team.jfs.app.discovery.IDiscoveryHelper;
import com.ibm.team.jfs.app.discovery.IServiceResource;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.client.HttpClientBuilder;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.ssl.SslParams;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthContextUtil;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.IServerRenameProgressService;
import com.ibm.team.repository.service.mapping.query.ILuceneJPIMappingService;
import com.ibm.team.repository.service.mapping.query.ISparqlJPIMappingService;
import com.ibm.team.repository.service.mapping.resource.format.IRdfJPIMappingService;
import com.ibm.xtools.rmps.frontservice.jaf.common.BasicRmpsConfig;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.protocol.ResponseContentEncoding;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Application configuration class Holds static configuration resources:
 * Encryption/signing keys, JFS Root Services URL and similar resources
 * retrieved/derived from the RELM Front Service app bundle configuration
 * properties.
 */
public final class RELMConfig {

    private static final Logger log = Logger.getLogger(RELMConfig.class);

    /**
     * Connection timeout for the shared HTTP client, 30000 ms or 30 seconds, applied in the
     * constructor.
     */
    private static final int JFS_CLIENT_CONNNECTION_TIMEOUT_MILLIS = 30000;
    
    /**
     * Read from the JVM system property; when it is absent or not an integer, Integer.getInteger
     * falls back to 0, which HttpConnectionParams treats as no socket timeout.
     */
    private static final int JFS_CLIENT_SOCKET_TIMEOUT_MILLIS = Integer.getInteger("dm.server.http.socket.timeout", 0);

    // jazz rootservices param names
    private static final String BULK_SERVICE = "bulkOperations";

    /**
     * Local names looked up in the root services document; each getter pairs one of them with a
     * namespace, e.g. getBaselinesUrl pairs this one with the JFS namespace.
     */
    private static final String BASELINES_SERVICE = "baselines";

    private static final String MAILER_SERVICE = "mailer";

    // TODO implement a proper accessor in IService*ResourceConstants*
    private static final String CHANGES_SERVICE = "changes";

    private static final String PROCESS_SECURITY_SERVICE = "processSecurity";

    private static final String PROCESS_TEMPLATES_SERVICE = "processTemplates";

    private static final String WIDGET_CATALOG_SERVICE = "widgetCatalog";

    private static final String VIEWLET_SERVICE_ROOT = "viewletServiceRoot";

    private static final String VIEWLET_WEB_UI_ROOT = "viewletWebUIRoot";

    /**
     * Looked up by getDiscoveryUrl, which the constructor calls, so a missing entry aborts
     * construction with RmpsRuntimeException.
     */
    private static final String DISCOVERY = "discovery";
    
    /**
     * Looked up in the process namespace by getManageProjectAreasUrl, which adds the displayBanner
     * parameter per call.
     */
    private static final String MANAGE_PROJECT_AREAS_SERVICE = "manageProjectAreas";

	/**
	 * Monitor guarding INSTANCE and appContext in createInstance, getInstance(request, response),
	 * reset, bindStaticContext and saveRegistrationProperties.
	 */
	private static final Object LOCK = new Object();
	
    /**
     * Same value as the web app URL; base for getPublicContextUrl and internalGetServiceUrl.
     */
    private final String publicRootUrl;

	/**
	 * Volatile so that getInstance(), which reads without taking LOCK, sees the reference assigned
	 * under LOCK; it stays null until the app is installed and no rename is in progress.
	 */
	private static volatile RELMConfig INSTANCE = null;

    /**
     * Web app URL plus "/rootservices"; a web app URL whose path ends in /rm gives one ending in
     * /rm/rootservices.
     */
    private final String JFS_SERVICES_URL;

    /**
     * Consumer key and secret come from the properties that saveRegistrationProperties stores
     * under consumerKeyProp and consumerSecretProp.
     */
    private final String RELM_CONSUMER_KEY;

    private final String RELM_CONSUMER_SECRET;

    private final String RELM_FRONT_SERVICE_URL;

    /**
     * May be relative; getRELMContentsPackageFolderPath resolves it against the app config folder.
     */
    private final String RELM_CONTENTS_PACKAGE_FOLDER_PATH;

    /**
     * Not final; filled lazily by the synchronized getVvcRootServicesDocumentURL and left null
     * when discovery finds no VVC context root, so each later call tries discovery again.
     */
    private String VVC_ROOT_SERVICES_URL;


    /**
     * Left null when the URI cannot be built in the constructor.
     */
    private URI SPARQL_GATEWAY_URL;

    /**
     * Property names for properties stored in the app configuration.
     */
    private static final String jtsWebAppUrlProp = "com.ibm.team.repository.server.webapp.url";

    /**
     * Read as mandatory at construction; saveRegistrationProperties writes it from the
     * registration "secret" entry.
     */
    private static final String consumerSecretProp = "com.ibm.relm.consumerSecret";

    private static final String consumerKeyProp = "com.ibm.relm.consumerKey";
    
    /**
     * Must parse as true for isAppInstalledAndReady; Boolean.parseBoolean counts an absent or
     * other value as false.
     */
    private static final String installedProp = "com.ibm.relm.installed";

    /**
     * Read by isFinalized and written as "true" by setFinalized.
     */
    private static final String finalizedProp = "com.ibm.relm.finalized";

    /**
     * Optional SPARQL Gateway URL, resolved against the front service URL, so it may be absolute
     * or a path.
     */
    private static final String sparqlGatewayUrlProp = "com.ibm.relm.sparqlGatewayUrl";
    
    /**
     * Context root used only when the gateway URL property is absent; the constructor defaults it
     * to SPARQL_Gateway.
     */
    private static final String jrsContextProp = "com.ibm.relm.jrs.context";
    
    private static final String relmContentsPackageFolderPath = "com.ibm.relm.contentsPackageFolder";

    /**
     * OAuth provider and consumer settings are built once in the constructor and also installed
     * into the app static context.
     */
    private final OAuthProviderProperties provider;

    private final OAuthConsumerProperties consumer;

    /**
     * Parsed root services document; source of most lazily cached service URLs and of the OAuth
     * endpoints and domains.
     */
    private final RootServicesUtil jfsRootServices;

    /**
     * Helper on the local discovery URL from the root services document; backs every getSCRValues
     * call.
     */
    private final IDiscoveryHelper discoveryHelper;
    
    /**
     * Helper on the JTS discovery URL from the server description service; used to find the VVC
     * root services.
     */
    private final IDiscoveryHelper jtsDiscoveryHelper;

    /**
     * One client per instance, also reached statically through sharedHttpClient.
     */
    private final JazzHttpClient httpClient;

    /**
     * Static, set once by bindStaticContext; a later attempt to bind a different object is
     * rejected.
     */
    private static IAppStaticContext appContext;

    public static boolean resetCookies = false;
    
    /**
     * A missing mandatory property throws IllegalStateException, not IOException, so it passes
     * through createInstance's IOException handler to the caller; an IOException from
     * getProperties is logged there instead.
     */
    private RELMConfig() throws IOException {
    	Map<String, String> properties = getProperties();
        // initialization from application properties
    	String webAppUrl = loadMandatoryProperty(properties, jtsWebAppUrlProp);
        this.JFS_SERVICES_URL = webAppUrl + "/rootservices";
        this.RELM_CONSUMER_SECRET = loadMandatoryProperty(properties, consumerSecretProp);
        this.RELM_CONSUMER_KEY = loadMandatoryProperty(properties, consumerKeyProp);
        // The web app URL serves as the front service URL and, below, as the public root URL too.
        this.RELM_FRONT_SERVICE_URL = webAppUrl;
        this.RELM_CONTENTS_PACKAGE_FOLDER_PATH = loadMandatoryProperty(properties, relmContentsPackageFolderPath);
        this.publicRootUrl = webAppUrl;

        // A null root services document aborts construction, since the OAuth endpoints and every
        // lazy service URL depend on it.
        this.jfsRootServices = RootServicesUtil.instance(JFS_SERVICES_URL);
        if (jfsRootServices == null) {
            throw new IllegalStateException("Failure retrieving JFS root services document");
        }
        // The three OAuth endpoints (request token, user authorization, access token) all come
        // from the root services document.
        this.provider = new OAuthProviderProperties(
                jfsRootServices.getOauthRequestTokenUrl(),
                jfsRootServices.getOauthUserAuthorizationUrl(),
                jfsRootServices.getOauthAccessTokenUrl());
        this.consumer = new OAuthConsumerProperties(RELM_CONSUMER_KEY, RELM_CONSUMER_SECRET);
        
        this.httpClient = HttpClientBuilder.buildOAuthProviderClient();
        SslParams.setSslNaive(httpClient.getParams(), false);
        // Lets the client transparently decompress gzip or deflate encoded response bodies.
        httpClient.addResponseInterceptor(new ResponseContentEncoding());

		// Configure the connection and socket timeouts of the HTTP client.
		// A socket timeout of 0 means no timeout.
        HttpParams httpParams = httpClient.getParams();
        // Applied to the same params object the client uses, so both timeouts affect every later
        // request on this client.
        HttpConnectionParams.setConnectionTimeout(httpParams, JFS_CLIENT_CONNNECTION_TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(httpParams, JFS_CLIENT_SOCKET_TIMEOUT_MILLIS);
        
        // Set a default OAuth context on the app static context
        OAuthContextUtil.setOAuthAccessToken(appContext, new OAuthAccessToken("", ""));
        // Uses the fields set above, so these calls must follow their assignment; appContext must
        // already be bound, which getInstance and bindStaticContext guarantee before
        // createInstance constructs.
        OAuthContextUtil.setOAuthConsumerProperties(appContext, getOAuthConsumerProperties());
        OAuthContextUtil.setOAuthProviderProperties(appContext, getOAuthProviderProperties());
        
        // getDiscoveryUrl throws RmpsRuntimeException when the root services document has no
        // discovery entry, aborting construction.
        discoveryHelper = Discovery.getHelper(getDiscoveryUrl());
        
        // TODO this call should be conditional.
        jtsDiscoveryHelper =  Discovery.getHelper(getRemoteDiscoveryServiceUrl());

        // Sparql Gateway may not be installed, which is OK
        try {
            // Precedence: an explicit gateway URL, else "/" plus the JRS context root property,
            // else "/SPARQL_Gateway".
            String sgwUrl = loadProperty(properties, sparqlGatewayUrlProp);
            if (sgwUrl == null) {
                String jrsContextRoot = loadProperty(properties, jrsContextProp);
                if (jrsContextRoot == null) {
                    jrsContextRoot = "SPARQL_Gateway";
                }
                sgwUrl = "/" + jrsContextRoot;
            }
            // A value starting with "/" replaces the whole path of the front service URL, so a
            // front service path of /rm with the default gives path /SPARQL_Gateway on the same
            // host; an absolute value is kept as is.
            SPARQL_GATEWAY_URL = new URI(RELM_FRONT_SERVICE_URL).resolve(sgwUrl);
        } catch(URISyntaxException e) {
            // ignore - Sparql Gateway URI is not available
        }
        if (log.isInfoEnabled()){
        	log.info(Messages.getServerString("RELMConfig.ConfigurationFinished")); //$NON-NLS-1$
        	log.info(Messages.getServerString("RELMConfig.ConfigurationFrontServiceInfo", getRelmFrontSideUrl())); //$NON-NLS-1$
        	log.info(Messages.getServerString("RELMConfig.ConfigurationJfsUriInfo", getProjectAreasServiceUrl()));//$NON-NLS-1$
        }
    }

    /**
     * Re-reads the stored properties on every call instead of caching; only a value that parses as
     * true gives true, and a read failure is logged at debug level and gives false.
     */
    public boolean isFinalized() {
    	try {
    		Map<String, String> properties = getProperties();
    		String finalized = properties.get(finalizedProp);
    		if (null != finalized && Boolean.valueOf(finalized))
    			return true;
    		else
    			return false;
    	} catch (IOException exception) {
            log.debug("isFinalized: Cannot get properties\n" + exception.getMessage()); //$NON-NLS-1$
    		return false;
    	}
    }
    
    
    /**
     * Asks the JTS discovery helper for VVC info services and returns the first context root found
     * plus "/rootservices"; services with no context root are skipped.
     */
    private String getVvcRootServicesUrl() {
        
        // Try to get VVC root services from the JTS discovery service
        try {
            IServiceResource[] serviceResources;
            serviceResources = this.jtsDiscoveryHelper.getServices("http://jazz.net/ns/vvc#infoService", null);
            for (IServiceResource serviceResource : serviceResources) {
                String[] vvcContextRootValue2s = serviceResource.getPropertyValues("http://jazz.net/ns/vvc#contextRoot");
                if (vvcContextRootValue2s.length != 0) {
                    String vvcContextRootValue2 = vvcContextRootValue2s[0];
                    return vvcContextRootValue2 + "/rootservices"; //$NON-NLS-1$
                }
            }
        } catch (IOException e) {
            // TODO Review how exception is handled
        }
        
		// Reached both when no service has a context root and when discovery threw IOException;
		// either way an error is logged and null returned.
		String messageStr = MessageHelper.formatForLog(Messages.getServerString("RELMConfig.NoVvcFromDiscovery"), //$NON-NLS-1$
			Messages.getServerString("RELMConfig.NoVvcFromDiscovery$explanation"), //$NON-NLS-1$
			Messages.getServerString("RELMConfig.NoVvcFromDiscovery$useraction")); //$NON-NLS-1$
        log.error(messageStr);

        return null;
    }
    
    /**
     * Returns the value trimmed of surrounding whitespace, e.g. " abc " becomes "abc"; a missing
     * key stays null.
     */
    private static String loadProperty(Map<String, String> properties, String key){
        String value = properties.get(key);
        if (value != null) {
            value = value.trim();
        }
        return value;
    }
    
    /**
     * Only a missing key is rejected; the message names the key so the failing property is visible
     * in the log.
     */
    private static String loadMandatoryProperty(Map<String, String> properties, String key){
        String value = loadProperty(properties, key);
        if (value == null) {
            throw new IllegalStateException(
                    String.format("Unable to retrieve \"%s\" application property", key));
        }
        return value;
    }
    
    /**
     * Neither creates nor locks; returns null until createInstance has succeeded.
     */
    public static RELMConfig getInstance() {
        return INSTANCE;
    }
    
    /**
     * Delegates to getInstance(), so it depends on an instance having been created.
     */
    public static JazzHttpClient sharedHttpClient() {
    	return getInstance().getJazzHttpClient();
    }
    
    /**
     * Creates the instance under LOCK only when none exists and isAppInstalledAndReady holds; an
     * IOException from construction is logged and leaves INSTANCE null, so a later call tries
     * again.
     */
    public static RELMConfig createInstance() {
        synchronized (LOCK) {
            if (INSTANCE == null && isAppInstalledAndReady()) {
                try {
                    // INSTANCE is assigned before BasicRmpsConfig.createInstance and before
                    // storage area initialization is enabled, so those steps run with the instance
                    // already visible through getInstance().
                    INSTANCE = new RELMConfig();
                    // TODO propagate RMPS JFS initialization failure, if any, to caller
                    BasicRmpsConfig.createInstance();
                    // Enable storage area initialization
                    RELMStorageAreaManager.enableInitialize();
                    
                } catch (IOException e) {
                    log.error("RELMConfig creation failure.", e);
                }
            }
        }
        // Runs outside LOCK on every call, including calls where INSTANCE is still null.
        RELMStorageAreaManager.initialize();
        return INSTANCE;
    }
    
    /**
     * Three gates in order: a bound static context, the installed property parsing as true, and no
     * server rename in progress; any failure to read these gives false.
     */
    private static boolean isAppInstalledAndReady(){
        if (appContext == null) {
            return false;
        }
        try {
            Map<String, String> properties = getProperties();
            String appInstalled = properties.get(installedProp);
            if (!Boolean.parseBoolean(appInstalled))
                return false;
        } catch (IOException e) {
            // The application properties could not be read.
            return false;
        }
        
        // check if server rename is in progress
        IServerRenameProgressService renameProgressService = getService(IServerRenameProgressService.class);
        // getService throws RmpsRuntimeException if the rename progress service is not registered;
        // that exception is not caught here.
        try {
            if (!renameProgressService.isServerRenameInProgress()) {
                return true;
            }
        } catch (TeamRepositoryException e) {
            log.error("Cannot determine server rename status:" + e.getMessage()); //$NON-NLS-1$
            return false;
        }
        
        // A rename in progress also gives false, deferring instance creation to a later call.
        return false;
    }
    
    /**
     * Binds the static context from the request parameters on the first call only; a null request
     * is rejected before anything else, and the nested createInstance reacquires LOCK, which Java
     * monitors allow.
     */
    public static RELMConfig getInstance(HttpRequest request,HttpResponse response) {
        synchronized (LOCK) {
            if (request == null){
                throw new IllegalArgumentException("request must not be null"); //$NON-NLS-1$
            }
            if (appContext == null) {
                // first bind the static context
                appContext = RequestParams.getAppStaticContext(request.getParams());
                bindStaticContext(appContext);
            }
            return createInstance();
        }
    }
    
    /**
     * Unlike the request overload, this path throws IllegalStateException when a different context
     * object was bound earlier.
     */
    public static RELMConfig getInstance(IAppStaticContext _appContext) {
        
        bindStaticContext(_appContext);
        return createInstance();
        
    }
    
    /**
     * Hook to set INSTANCE to null and create the configuration again
     */
    public static RELMConfig reset(HttpRequest request,HttpResponse response){
    	// Clears the instance and rebuilds it under one hold of LOCK; if the app is not ready the
    	// result is null and the instance stays cleared.
    	synchronized (LOCK) {
    		INSTANCE = null;
    		return getInstance(request,response);
    	}
    }
    
    /**
     * Binding the same object again is a no-op; the check uses identity, not equals, so an equal
     * but distinct context is rejected.
     */
    public static void bindStaticContext(IAppStaticContext context){
        if (context == null) {
            throw new IllegalArgumentException("context must not be null"); //$NON-NLS-1$
        }
        synchronized (LOCK) {
            if (appContext == null) {
            	appContext = context;
            } else if (appContext != context) {
                throw new IllegalStateException("Attempting to set a different app static context after initialization");
            }
        }
    }
    
    /**
     * Looks the service up in the OSGi registry by class name through this bundle's context; a
     * missing bundle, context or service, or one of the wrong type, ends in RmpsRuntimeException.
     */
    public static <T> T getService(Class<T> clazz) {
		final Bundle bundle = Platform.getBundle("com.ibm.relm.frontservice");
		if (bundle == null) {
			throw new RmpsRuntimeException("Failed to get bundle"); //$NON-NLS-1$
		}

		final BundleContext bundleContext = bundle.getBundleContext();
		if (bundleContext == null) {
			throw new RmpsRuntimeException("Failed to get bundle context"); //$NON-NLS-1$
		}

		String className = clazz.getName();
		ServiceReference<?> reference = bundleContext.getServiceReference(className);
		if (reference != null) {
			final Object service = bundleContext.getService(reference);
			if (clazz.isInstance(service)) {
				return clazz.cast(service);
			}
		}

		throw new RmpsRuntimeException("Failed to get service: " + className); //$NON-NLS-1$
	}

    /**
     * Simple holder object for JPI mapping services. All fields are null
     * unless the server has JPI mappings.
     */
    private static final class JPIMapping {
        /**
         * Either all four services are set, when the JPI mapping service reports mappings, or all
         * four are null.
         */
        final IJPIMappingService jpi;

        final ILuceneJPIMappingService lucene;

        final IRdfJPIMappingService rdf;

        final ISparqlJPIMappingService sparql;

        /**
         * Locals collect the services first so each final field is assigned exactly once whichever
         * branch runs; a TeamRepositoryException from JFSUtil propagates to getJpiMapping.
         */
        JPIMapping() throws TeamRepositoryException {
            IJPIMappingService jpiTemp = null;
            ILuceneJPIMappingService luceneTemp = null;
            IRdfJPIMappingService rdfTemp = null;
            ISparqlJPIMappingService sparqlTemp = null;

            IJPIMappingService service = JFSUtil.getJpiMappingService();
            if (service.hasMappings()) {
                jpiTemp = service;
                luceneTemp = JFSUtil.getLuceneJpiMappingService();
                rdfTemp = JFSUtil.getRdfJpiMappingService();
                sparqlTemp = JFSUtil.getSparqlJpiMappingService();
            }

            this.jpi = jpiTemp;
            this.lucene = luceneTemp;
            this.rdf = rdfTemp;
            this.sparql = sparqlTemp;
        }
    }

    private JPIMapping jpiMapping;

    /**
     * Builds the holder once per instance under the instance monitor; if construction throws, the
     * field stays null, a warning is logged and the next call tries again.
     */
    private synchronized JPIMapping getJpiMapping() {
        if (jpiMapping == null) {
            try {
                jpiMapping = new JPIMapping();
            } catch (TeamRepositoryException e) {
                // In this case, there are no mappings.
                log.warn("Could not initialize JPI mapping service.", e); //$NON-NLS-1$
            }
        }
        return jpiMapping;
    }

    /**
     * Null either when the holder could not be built or when the server has no JPI mappings; the
     * three getters below follow the same rule.
     */
    public IJPIMappingService getJPIMappingService() {
        JPIMapping jpi = this.getJpiMapping();
        return jpi != null ? jpi.jpi : null;
    }

    public ILuceneJPIMappingService getLuceneMappingService() {
        JPIMapping jpi = this.getJpiMapping();
        return jpi != null ? jpi.lucene : null;
    }

    public IRdfJPIMappingService getRdfMappingService() {
        JPIMapping jpi = this.getJpiMapping();
        return jpi != null ? jpi.rdf : null;
    }

    public ISparqlJPIMappingService getSparqlMappingService() {
        JPIMapping jpi = this.getJpiMapping();
        return jpi != null ? jpi.sparql : null;
    }

    public OAuthProviderProperties getOAuthProviderProperties() {
        return provider;
    }

    public OAuthConsumerProperties getOAuthConsumerProperties() {
        return consumer;
    }

    /**
     * Get the location of the root services document for JFS
     */
    public String getRootServiceDocumentURL() {
        // Full root services URL built in the constructor from the web app URL.
        return JFS_SERVICES_URL;
    }


    public String getRelmFrontSideUrl() {
        return RELM_FRONT_SERVICE_URL;
    }
    
    /**
     * Same value as getRelmFrontSideUrl.
     */
    public String getRmpsFrontSideUrl() {
    	return getRelmFrontSideUrl();
    }

    /**
     * JFS Service URLs. Most of these are available from the JFS Root Services
     * document.
     */

    private String storageServiceUrl = null;

    /**
     * First call looks the service up in the root services document and caches it; an absent entry
     * throws RmpsRuntimeException and leaves the cache null, so later calls look it up again. The
     * getters below follow this pattern unless noted.
     */
    public String getStorageServiceUrl() {
        if (null == storageServiceUrl) {
            storageServiceUrl = jfsRootServices
                    .getService("http://jazz.net/xmlns/prod/jazz/jfs/1.0/", "storage");
            if (null == storageServiceUrl) {
                throw new RmpsRuntimeException("Could not get the storage service URL."); //$NON-NLS-1$
            }
        }
        return storageServiceUrl;
    }

    private String bulkServiceUrl = null;

    public String getBulkServiceUrl() {
        if (null == bulkServiceUrl) {
            bulkServiceUrl = jfsRootServices.getService("http://jazz.net/xmlns/prod/jazz/jfs/1.0/", BULK_SERVICE);
            if (null == bulkServiceUrl) {
                throw new RmpsRuntimeException("Could not get the bulk service URL."); //$NON-NLS-1$
            }
        }
        return bulkServiceUrl;
    }

    private String jfsWidgetCatalogUrl = null;

    /**
     * Uses the UI namespace, not the JFS one.
     */
    public String getJfsWidgetCatalogUrl() {
        if (null == jfsWidgetCatalogUrl) {
            jfsWidgetCatalogUrl = jfsRootServices.getService(
                    "http://jazz.net/ns/ui#", WIDGET_CATALOG_SERVICE);
            if (null == jfsWidgetCatalogUrl) {
                throw new RmpsRuntimeException("Could not get the widget catalog service URL."); //$NON-NLS-1$
            }
        }
        return jfsWidgetCatalogUrl;
    }

    private String queryServiceUrl = null;

    public String getQueryServiceUrl() {
        if (null == queryServiceUrl) {
            queryServiceUrl = jfsRootServices.getService("http://jazz.net/xmlns/prod/jazz/jfs/1.0/",
                    "query");
            if (null == queryServiceUrl) {
                throw new RmpsRuntimeException("Could not get the query service URL."); //$NON-NLS-1$
            }
        }
        return queryServiceUrl;
    }

    private String whoamiServiceUrl = null;

    /**
     * Looks up the "currentUser" entry.
     */
    public String getWhoamiServiceUrl() {
        if (null == whoamiServiceUrl) {
            whoamiServiceUrl = jfsRootServices.getService("http://jazz.net/xmlns/prod/jazz/jfs/1.0/",
                    "currentUser");
            if (null == whoamiServiceUrl) {
                throw new RmpsRuntimeException("Could not get the current user service URL."); //$NON-NLS-1$
            }
        }
        return whoamiServiceUrl;
    }

    private String userServiceUrl = null;

    /**
     * The same "users" entry is also the source of getInternalJtsUri.
     */
    public String getUserServiceURL() {
        if (null == userServiceUrl) {
            userServiceUrl = jfsRootServices.getService("http://jazz.net/xmlns/prod/jazz/jfs/1.0/",
                    "users");
            if (null == userServiceUrl) {
                throw new RmpsRuntimeException("Could not get the users service URL."); //$NON-NLS-1$
            }
        }
        return userServiceUrl;
    }

    /**
     * Appends a query parameter opener, e.g. base plus "?history.q=" when historical, else "?q=";
     * the caller appends the query text.
     */
    public String getSearchServiceUrl(boolean historical) {
        String suffix;
        if (historical) {
            suffix = "?history.q=";//$NON-NLS-1$
        } else {
            suffix = "?q=";//$NON-NLS-1$
        }

        return getBaseSearchServiceUrl() + suffix;
    }

    private String baseSearchServiceUrl = null;

    public String getBaseSearchServiceUrl() {
        if (null == baseSearchServiceUrl) {
            baseSearchServiceUrl = jfsRootServices.getService("http://jazz.net/xmlns/prod/jazz/jfs/1.0/",
                    "search");
            if (null == baseSearchServiceUrl) {
                throw new RmpsRuntimeException("Could not get the search service URL."); //$NON-NLS-1$
            }
        }
        return baseSearchServiceUrl;
    }

    private String logoutServiceUrl = null;

    /**
     * Built from the JTS base URI and a service id rather than the root services document, so it
     * never throws for a missing entry.
     */
    public String getLogoutServiceURL() {
        if (null == logoutServiceUrl) {
            logoutServiceUrl = internalGetJTSServiceUrl("com.ibm.team.repository.service.internal.ILogoutRestService", null);
        }
        return logoutServiceUrl;
    }

    private String processSecurityServiceUrl = null;

    /**
     * Process namespace; unlike the JFS getters, this one and the next two throw
     * IllegalStateException when the entry is absent.
     */
    public String getProcessSecurityServiceUrl() {
        if (null == processSecurityServiceUrl) {
            processSecurityServiceUrl = jfsRootServices.getService("http://jazz.net/xmlns/prod/jazz/process/0.6/", PROCESS_SECURITY_SERVICE);
            if (null == processSecurityServiceUrl) {
                throw new IllegalStateException("Could not get the process security service URL."); //$NON-NLS-1$
            }
        }
        return processSecurityServiceUrl;
    }

    private String processTemplatesServiceUrl = null;

    public String getProcessTemplatesServiceUrl() {
        if (null == processTemplatesServiceUrl) {
            processTemplatesServiceUrl = jfsRootServices.getService("http://jazz.net/xmlns/prod/jazz/process/0.6/", PROCESS_TEMPLATES_SERVICE);
            if (null == processTemplatesServiceUrl) {
                throw new IllegalStateException("Could not get the process templates service URL.");
            }
        }
        return processTemplatesServiceUrl;
    }
    
    private String projectAreasServiceUrl = null;
    public String getProjectAreasServiceUrl() {
        if (null == projectAreasServiceUrl) {
        	projectAreasServiceUrl = jfsRootServices.getService("http://jazz.net/xmlns/prod/jazz/process/0.6/", "projectAreas");
            if (null == projectAreasServiceUrl) {
                throw new IllegalStateException("Could not get the project-areas service URL.");
            }
        }
        
        return projectAreasServiceUrl;
    }

    /**
     * Delegates with no member filter.
     */
    public String getProjectAreasServiceUrl(boolean includeArchived) {
    	return getProjectAreasServiceUrl(null, includeArchived);
    }

    /**
     * Adds optional parameters; e.g. a member and true give base?hasMember=<encoded
     * member>&includeArchived=true, no member and true give base?includeArchived=true, and false
     * adds no includeArchived parameter at all.
     */
    public String getProjectAreasServiceUrl(String memberUri, boolean includeArchived) {
		final StringBuilder uri = new StringBuilder(getProjectAreasServiceUrl());
		String paramPrefix = "?";

		if (memberUri != null) {
			try {
				uri.append(paramPrefix);
				uri.append("hasMember=");
				// URLEncoder uses form encoding, so reserved characters in the member URI such as
				// ':' and '/' become percent escapes.
				uri.append(URLEncoder.encode(memberUri, "UTF-8"));
				paramPrefix = "&";
			} catch (UnsupportedEncodingException e) {
				// just ignore
			}
		}

		if (includeArchived) {
			uri.append(paramPrefix);
			uri.append("includeArchived=");
			uri.append(includeArchived);
		}

		return uri.toString();
    }

    private String historyServiceUrl = null;

    public String getHistoryServiceUrl() {
        if (null == historyServiceUrl) {
            historyServiceUrl = jfsRootServices.getService("http://jazz.net/xmlns/prod/jazz/jfs/1.0/",
                    "history");
            if (null == historyServiceUrl) {
                throw new RmpsRuntimeException("Could not get the history service URL."); //$NON-NLS-1$
            }
        }
        return historyServiceUrl;
    }

    private String indexingServiceUrl = null;

    public String getIndexingServiceUrl() {
        if (null == indexingServiceUrl) {
            indexingServiceUrl = jfsRootServices.getService("http://jazz.net/xmlns/prod/jazz/jfs/1.0/",
                    "indexing");
            if (null == indexingServiceUrl) {
                throw new RmpsRuntimeException("Could not get the indexing service URL."); //$NON-NLS-1$
            }
        }
        return indexingServiceUrl;
    }

    private String mailerServiceUrl = null;

    /**
     * Cache for getPublicContextUrl.
     */
    private String publicContextUrl = null;

    /**
     * Throws IllegalStateException when the mailer entry is absent; getBaselinesUrl and
     * getCheckAuthUrl below do the same.
     */
    public String getMailerUrl() {
        if (null == mailerServiceUrl) {
            mailerServiceUrl = jfsRootServices.getService("http://jazz.net/xmlns/prod/jazz/jfs/1.0/", MAILER_SERVICE);
            if (null == mailerServiceUrl) {
                throw new IllegalStateException("Could not get the mailer service URL.");
            }
        }
        return mailerServiceUrl;
    }

    private String baselineServiceUrl = null;

    public String getBaselinesUrl() {
        if (null == baselineServiceUrl) {
            baselineServiceUrl = jfsRootServices.getService("http://jazz.net/xmlns/prod/jazz/jfs/1.0/", BASELINES_SERVICE);
            if (null == baselineServiceUrl) {
                throw new IllegalStateException("Could not get the baselines service URL.");
            }
        }
        return baselineServiceUrl;
    }

    private String checkAuthUrl = null;

    public String getCheckAuthUrl() {
        if (checkAuthUrl == null) {
            checkAuthUrl = jfsRootServices.getService("http://jazz.net/xmlns/prod/jazz/jfs/1.0/", "jauthCheckAuthUrl"); //$NON-NLS-1$
            if(checkAuthUrl == null) {
                throw new IllegalStateException("Could not get the check auth service URL."); //$NON-NLS-1$
            }
        }
        return checkAuthUrl;
    }
    
    // {RELMUrl}/admin
    private String relmFrontSideAdminUrl = null;

	/**
	 * Cached front service URL plus "/admin", e.g. a path /rm gives /rm/admin.
	 */
	public String getRmpsFrontSideAdminUrl() {
		if (relmFrontSideAdminUrl == null) {
			String uri = this.getRelmFrontSideUrl();
			if (uri == null) {
				throw new IllegalStateException("Could not get RMPS ADMIN URL.");
			}
			relmFrontSideAdminUrl = uri + "/" + "admin";
		}
        return relmFrontSideAdminUrl;
    }

    private String changesServiceUrl = null;

    /**
     * Throws IllegalStateException when the entry is absent.
     */
    public String getChangesUrl() {
        if (null == changesServiceUrl) {
            changesServiceUrl = jfsRootServices.getService("http://jazz.net/xmlns/prod/jazz/jfs/1.0/", CHANGES_SERVICE);
            if (null == changesServiceUrl) {
                throw new IllegalStateException("Could not get the changes service URL.");
            }
        }
        return changesServiceUrl;
    }

    private String viewletServiceRootUrl = null;

    /**
     * Discovery namespace; the two viewlet getters throw RmpsRuntimeException when the entry is
     * absent.
     */
    public String getViewletServiceRootUrl() {
        if (null == viewletServiceRootUrl) {
            viewletServiceRootUrl = jfsRootServices.getService("http://jazz.net/xmlns/prod/jazz/discovery/1.0/", VIEWLET_SERVICE_ROOT);
            if (null == viewletServiceRootUrl) {
                throw new RmpsRuntimeException("Could not get the viewlet service root URL.");
            }
        }
        return viewletServiceRootUrl;
    }

    private String viewletWebUIRootUrl = null;

    public String getViewletWebUIRootUrl() {
        if (null == viewletWebUIRootUrl) {
            viewletWebUIRootUrl = jfsRootServices.getService("http://jazz.net/xmlns/prod/jazz/discovery/1.0/", VIEWLET_WEB_UI_ROOT);
            if (null == viewletWebUIRootUrl) {
                throw new RmpsRuntimeException("Could not get the viewlet web ui root URL.");
            }
        }
        return viewletWebUIRootUrl;
    }

    private String friendsServiceUrl = null;

    /**
     * Discovery namespace; throws IllegalStateException when the entry is absent.
     */
    public String getFriendsUrl() {
        if (null == friendsServiceUrl) {
            friendsServiceUrl = jfsRootServices.getService("http://jazz.net/xmlns/prod/jazz/discovery/1.0/", "friends");
            if (null == friendsServiceUrl) {
                throw new IllegalStateException("Could not get the friends service URL.");
            }
        }
        return friendsServiceUrl;
    }

    /**
     * Filled by getDiscoveryUrl, which the constructor calls.
     */
    private String localDiscoveryServiceUrl = null;

    /**
     * Cache for getJazzFriend; a null match is not cached, so it is looked up again next time.
     */
    private IFriend jazzFriend = null;
    
    /**
     * Static because the constructor calls it before the instance exists; a missing server
     * description service is logged and gives null, which is then handed to Discovery.getHelper.
     */
    private static String getRemoteDiscoveryServiceUrl() {
        IServerDescriptionService descriptionService = Activator.getOsgiService(IServerDescriptionService.class);
        if (descriptionService == null) {
			String messageStr = MessageHelper.formatForLog(Messages.getServerString("RELMConfig.NoJtsDiscoveryService"), //$NON-NLS-1$
				Messages.getServerString("RELMConfig.NoJtsDiscoveryService$explanation"), //$NON-NLS-1$
				Messages.getServerString("RELMConfig.NoJtsDiscoveryService$useraction")); //$NON-NLS-1$
            log.error(messageStr);
            return null;
        }
        return descriptionService.getJazzTeamServerDiscoveryService();
    }

    /**
     * Get a discovery helper which points at the jts server we are running on.
     */
    public IDiscoveryHelper getJtsDiscoveryHelper() {
        return jtsDiscoveryHelper;
    }

    /**
     * Discovery namespace; the constructor calls this, so a successful constructor leaves it
     * cached.
     */
    public String getDiscoveryUrl() {
        if (null == localDiscoveryServiceUrl) {
            localDiscoveryServiceUrl = jfsRootServices.getService("http://jazz.net/xmlns/prod/jazz/discovery/1.0/", DISCOVERY);
            if (null == localDiscoveryServiceUrl) {
                throw new RmpsRuntimeException("Could not get the discovery service URL.");
            }
        }
        return localDiscoveryServiceUrl;
    }

    /**
     * Matches a configured friend against the JTS base URI derived from the users service URL.
     */
    public IFriend getJazzFriend() {
        if (jazzFriend == null) {
            jazzFriend = FriendsConfig.getFriendsConfig().getFriendMatchForOauthDomain(getInternalJtsUri());
        }
        return jazzFriend;
    }

    /**
     * First OAuth domain of the root services document plus "/scr", e.g. a domain whose path is
     * /jts gives /jts/scr.
     */
    public String getJTSUrl() {
        return jfsRootServices.getOauthDomains().get(0) + '/' + "scr";
    }

    public JazzHttpClient getJazzHttpClient() {
        return httpClient;
    }

    public IAppStaticContext getApplicationContext() {
        return appContext;
    }

    public String getRelmSetupUrl() {
        return getRelmFrontSideUrl() + "/relmsetup";
    }

    /**
     * Cached public root URL plus "/" plus the fixed context id, e.g. a root path /rm gives
     * /rm/_PUBLIC_CONTEXT.
     */
    public String getPublicContextUrl() {
        if (null == publicContextUrl) {
            publicContextUrl = getPublicRootUrl()+"/"+getPublicContextId();
        }
        return publicContextUrl;
    }
    
    
    public String getPublicContextId() {
        return "_PUBLIC_CONTEXT";
    }

    public String getPublicRootUrl() {
        return publicRootUrl;
    }

    /**
     * Builds a local discovery helper at the JTS base URI plus "/discovery" and reads the context
     * root of each registered application; an IOException is logged and gives an empty array.
     */
    public String[] getRegisteredJtsApplications(){
        String jtsUrl = getInternalJtsUri();
        IDiscoveryHelper discovery = Discovery.getLocalHelper(jtsUrl+"/discovery", jtsUrl); //$NON-NLS-1$
        String[] appRoots;
        try {
            appRoots = discovery.getPropertyValues("http://jazz.net/xmlns/prod/jazz/discovery/1.0/Application", "http://jazz.net/xmlns/prod/jazz/discovery/1.0/contextRoot", null);
        } catch (IOException e) {
            log.error("Unable to read JTS registered applications",e); //$NON-NLS-1$
            appRoots = new String[0];
        }
        return appRoots;
    }

    private String internalJTSUri = null;

    /**
     * Derives the JTS base by cutting the users service URL at its last "/users", e.g. a path
     * /jts/users gives /jts; the result is cached.
     */
    private String getInternalJtsUri(){
    	if (null == internalJTSUri){
	        String uri = jfsRootServices.getService("http://jazz.net/xmlns/prod/jazz/jfs/1.0/", "users");
	        final int idx;
	        // Short-circuit order matters: idx is computed only for a non-null URL and the
	        // substring only for a found index, so a missing entry, no "/users" or an empty prefix
	        // all throw.
	        if (uri == null || ((idx = uri.lastIndexOf("/users"))<0) || (uri = uri.substring(0, idx)).length() == 0) {
	            throw new RmpsRuntimeException("Unable to retrieve JTS URI");
	        }
	        internalJTSUri = uri;
    	}

    	return internalJTSUri;
    }


    @SuppressWarnings("deprecation")
    public String internalGetJTSServiceUrl(String serviceId, List<NameValuePair> params){
    	// Same service URL layout as internalGetServiceUrl below, but rooted at the JTS base URI
    	// instead of the public root.
    	String uri = getInternalJtsUri();
        return internalBuildServiceUrl(uri, serviceId, params);
    }

    public String internalGetServiceUrl(String serviceId, List<NameValuePair> params){
    	String uri = getPublicRootUrl();
        return internalBuildServiceUrl(uri, serviceId, params);
    }

    /**
     * Produces base + "/service/" + serviceId, then each parameter in list order, the first after
     * '?' and the rest after '&'; e.g. [(a,"x y"),(b,null)] gives ?a=<encoded "x y">&b, since a
     * null value drops the '='.
     */
    @SuppressWarnings("deprecation")
    private static String internalBuildServiceUrl(String baseUri, String serviceId,
            List<NameValuePair> params) {
        StringBuilder content = new StringBuilder(baseUri);
        content.append("/service/");
        content.append(serviceId);

        if (params != null) {
            char leader = '?';
            for (NameValuePair param : params) {
                content.append(leader);
                content.append(param.getName());
                String value = param.getValue();
                if (value != null) {
                    content.append('=');

                    // Only values are encoded; parameter names and the service id are appended as
                    // given.
                    content.append(UriUtil.encode(value));
                }
                leader = '&';
            }
        }
        return content.toString();
    }

    private String manageProjectAreasUrl=null;

    /**
     * Caches the base URL only; the displayBanner parameter is appended per call, e.g. true gives
     * base?displayBanner=true.
     */
    public String getManageProjectAreasUrl(boolean displayBanner) {
        if(manageProjectAreasUrl==null){
            manageProjectAreasUrl= jfsRootServices.getService("http://jazz.net/xmlns/prod/jazz/process/1.0/", MANAGE_PROJECT_AREAS_SERVICE);
            if(manageProjectAreasUrl==null){
                throw new RmpsRuntimeException("Could not get the mange project areas URL.");
            }
        }

        return manageProjectAreasUrl +"?displayBanner=" + displayBanner;
    }

    private String applicationLinksService = null;

    /**
     * A null result is not cached, so a missing value is looked up again on each call.
     */
    public String getApplicationLinksService() throws IOException {
        if (applicationLinksService == null) {
            applicationLinksService = getSCRValue("http://jazz.net/ns/ui/entry#JTSApplicationAdminLinksService", "http://jazz.net/xmlns/prod/jazz/discovery/1.0/service");
        }
        return applicationLinksService;
    }
    
    /**
     * Returns the first discovered value, or null when discovery returns none.
     */
    public String getSCRValue(String type, String name) throws IOException {
        String[] scrValues = getSCRValues(type, name);
        if (scrValues.length == 0) {
            return null;
        }
        return scrValues[0];
    }

    public String[] getSCRValues(String type, String name) throws IOException {
        return getSCRValues(type, name, null);
    }

    /**
     * Goes through the local discovery helper built at construction; an IOException from it
     * propagates to the caller.
     */
    public String[] getSCRValues(String type, String name,
            DiscoveryRequestParams requestParams) throws IOException {
        return discoveryHelper.getPropertyValues(type, name, requestParams);
    }
    
    private static final String SAMPLE_CONTENT_PACKAGE = "Sample";

    /**
     * Resolves <contents package folder>/Sample through the configured instance; when that is not
     * a directory it logs an error and returns null.
     */
    public File getSampleContentPackageFolder() {
        String configFolderPath = getInstance().getRELMContentsPackageFolderPath() +
        		File.separator + SAMPLE_CONTENT_PACKAGE;
        File configFolder = new File(configFolderPath);
        if (!configFolder.isDirectory()) {
        	log.error(Messages.getServerString("RELMConfig.MissingDirectoryX", SAMPLE_CONTENT_PACKAGE)); //$NON-NLS-1$
            return null;
        }
        return configFolder;
    }

    public String getSparqlGatewayRootUrl() {
        return SPARQL_GATEWAY_URL.toString();
    }
    
    /**
     * Install properties into the app private configuration
     */
    public static void saveRegistrationProperties(Properties registration) throws IOException {
        // Must run after the static context is bound and before any instance exists, so
        // registration precedes construction; key, secret and installed=true are written in a
        // single saveProperties call.
        synchronized (LOCK) {
            if (appContext == null) {
                throw new IllegalStateException("application static context not initialized");
            }
            if (INSTANCE != null) {
                throw new IllegalStateException("instance already created");
            }
            Map<String, String> properties = new HashMap<String, String>();
            // A registration lacking "key" or "secret" yields a null value, which saveProperties
            // treats as removal or skips.
            properties.put(consumerKeyProp, registration.getProperty("key"));
            properties.put(consumerSecretProp, registration.getProperty("secret"));
            properties.put(installedProp, Boolean.toString(true));
            saveProperties(properties);
        }
    }
    
    /**
     * Writes only the finalized flag; a save failure is logged at debug level and not reported to
     * the caller.
     */
    public static void setFinalized() {
    	try {
    		Map<String, String> properties = Collections.singletonMap(finalizedProp, Boolean.toString(true));
        	saveProperties(properties);
    	} catch (IOException exception) {
            log.debug("setFinalized: could not save properties\n" + exception.getMessage()); //$NON-NLS-1$
    	}
    }
    
    /**
     * Refreshes the service before reading so changes from saveProperties or elsewhere are seen; a
     * read error is wrapped in IOException.
     */
    private static Map<String, String> getProperties() throws IOException {
        IConfigurationPropertiesService propertiesService =
                ConfigUtil.getConfigurationPropertiesService();
        try {
            propertiesService.ensureUpToDate();
        } catch (ConfigurationPropertyException e) {
            // I/O error reading properties, abort
            throw new IOException(e);
        }
        return propertiesService.getAllProperties();
    }
    
    /**
     * Compares each change with the refreshed stored values: null removes a present key and is
     * skipped for an absent one, a new key is added, an equal value is skipped, and a different
     * value replaces. With stored {a=1,b=2} and changes {a=1,b=3,c=null,d=4}, only b is replaced
     * and d added.
     */
    public static void saveProperties(Map<String,String> propertyChanges) throws IOException {
        try {
            IConfigurationPropertiesService propertiesService =
                    ConfigUtil.getConfigurationPropertiesService();
            propertiesService.ensureUpToDate();
            Map<String, String> properties = propertiesService.getAllProperties();
            IConfigurationUpdate tx = null;
            for (Map.Entry<String, String> entry : propertyChanges.entrySet()) {
                final IConfigurationPropertyChange change;
                final String key = entry.getKey();
                final String newValue = entry.getValue();
                boolean wasPresent = properties.containsKey(key);
                if (newValue == null) {
                    if (!wasPresent) {
                        continue;
                    }
                    change = ConfigurationPropertyChangeFactory.createPropertyRemoval(key);
                } else if (!wasPresent) {
                    change = ConfigurationPropertyChangeFactory.createPropertyAddition(key, newValue);
                } else {
                    if (newValue.equals(properties.get(key))) {
                        continue;
                    }
                    change = ConfigurationPropertyChangeFactory.createPropertyReplacement(key, newValue);
                }
                // The update is created only once a real change exists, so a map with nothing to
                // change applies nothing.
                if (tx==null){
                    tx = propertiesService.createUpdate(true);
                }
                tx.addUpdate(change);
            }
            if (tx!=null){
                tx.apply(null); // no progress monitor
            }
        } catch (ConfigurationPropertyException e) {
            throw new IOException(e);
        }
    }

    /**
     * Return the friends URL of the JTS
     */
    public String getJtsFriendsUrl() {
        // Picks the first OAuth domain that differs from the front service URL, except that the
        // last domain is taken even when equal; e.g. [front, jts] gives jts and [front] gives
        // front, and an empty list throws.
        List<String> domains = jfsRootServices.getOauthDomains();
    	String jtsDomain = null;
    	for (int i = 0, n = domains.size(); i < n; ++i) {
    		String domain = domains.get(i);
    		if (null == jtsDomain) {
	    		if ((i + 1) != n && domain.equals(getRmpsFrontSideUrl()))
	    			continue; // skip this domain
	    		jtsDomain = domain;
    		}
    	}
    	if (null == jtsDomain) {
    		throw new RmpsRuntimeException("Could not get the JTS friends URL."); //$NON-NLS-1$
    	}
        return jtsDomain + '/' + "friends";
    }

    /**
     * Return the URL for the VVC root services.
     */
    public synchronized String getVvcRootServicesDocumentURL() {
    	// Synchronized so concurrent callers do not run discovery together; a null result is not
    	// kept, so discovery is retried next call.
    	if(VVC_ROOT_SERVICES_URL == null){
    		VVC_ROOT_SERVICES_URL = getVvcRootServicesUrl();
    	}
        return VVC_ROOT_SERVICES_URL;
    }
  
	/**
	 * A relative configured path is resolved against the app's private config folder on each call,
	 * e.g. "packages" becomes <config dir>/packages; an absolute path is returned unchanged.
	 */
	public String getRELMContentsPackageFolderPath() {
		String dir = RELM_CONTENTS_PACKAGE_FOLDER_PATH;
		// if 'dir' represents a relative path, get absolute path based 
		// on location of App's private configuration folder
		File dirFile = new File(dir);
		if (!dirFile.isAbsolute()) {
			dir = appContext.getAppContextConfigDir().getAbsolutePath() 
					+ File.separatorChar + dir;
		}
		return dir;	    
	}

}
