package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.RuntimeOAuthException;
import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.ProductDefinitionUserException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.IAppStaticContext;
import com.ibm.team.jfs.app.InitializationException;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.http.client.HttpClientBuilder;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.client.methods.JfsSparqlQuery;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthContextUtil;
import com.ibm.team.jfs.app.oauth.OAuthUnauthorizedException;
import com.ibm.team.jfs.app.query.results.IQueryResults;
import com.ibm.team.jfs.app.query.results.QueryResult;
import com.ibm.team.jfs.app.query.results.QueryResultsFactory;
import com.ibm.team.jfs.app.resource.entity.RdfJsonEntity;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.Base64;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.query.ISparqlJPIMappingService;
import com.ibm.team.repository.service.mapping.resource.format.IRdfJPIMappingService;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Static utility methods for use by the Product Definition API.
 * 
 */
public final class ProductDefinitionUtils
{
    private static final String HTTP_CLIENT_PARAM_NAME = "httpClient";

    private static final Logger logger = Logger.getLogger("com.ibm.relm.productdefapi"); //$NON-NLS-1$
    private static final Logger serviceCallLogger = Logger.getLogger("com.ibm.relm.productdefapi.servicecall"); //$NON-NLS-1$
    private static final Logger queryLogger = Logger.getLogger("com.ibm.relm.productdefapi.query"); //$NON-NLS-1$

    private final static boolean USE_MOCK_VVC;
    static
    {
        String useMockVvc = ProductDefinitionProperties.getInstance().getProperty("use.mock.vvc"); //$NON-NLS-1$
        // Only "true", in any case, enables the mock; null or any other text leaves it false. The
        // value is read once when the class loads, so later property changes have no effect.
        USE_MOCK_VVC = useMockVvc == null ? false : Boolean.parseBoolean(useMockVvc);
    }

    /**
     * Null until init has read the configuration or the setter is called.
     */
    static private String productConfiguratorServiceRootUrl = null;

    /**
     * When set, this user is returned by {@link #getCurrentUser()} on all threads instead of
     * querying the JFS current user service.
     */
    static private Uri currentUserUri = null;

    /**
     * If the current user needs to be computed during the API operation, then it will be 
     * remembered in this ThreadLocal.
     */
    static private ThreadLocal<Uri> currentUserUriForThread = new ThreadLocal<Uri>();

    /**
     * Supplies the If-Modified-Since date sent with every SPARQL query and full-text search.
     */
    static private IndexerDate jfsIndexerDate = new IndexerDate("JFS");

    /**
     * initialValue gives each thread its own monitor on first use, so getApiMonitor never returns
     * null.
     */
    static private ThreadLocal<ApiMonitor> apiMonitor = new ThreadLocal<ApiMonitor>() {
        @Override
        protected ApiMonitor initialValue() {
            return new ApiMonitor();
        }
    };
    /**
     * Null outside an API operation. It is set by startApiOperation and cleared by
     * finalizeApiOperation.
     */
    static private ThreadLocal<HttpClient> apiHttpClient = new ThreadLocal<HttpClient>();
    static private HttpClient adminHttpClient;
    static private HttpContext adminHttpContext;
    static private JfsServices jfsServices;
    static private IVvcServices vvcServices;
    static private ResourceServiceMapping resourceServiceMapping = new ResourceServiceMapping();
    static private VvcApi vvcApi;
    static private ILqeServices lqeServices;

    /**
     * Guarded by synchronizing on the list itself. It is filled only while recordConsumedEntities
     * is true.
     */
    static private List<HttpEntity> consumedEntities = new ArrayList<HttpEntity>();
    static private boolean recordConsumedEntities = false;

    /**
     * Overrides for the OSGi mapping services. When null, the OSGi service is used.
     */
    static private IJPIMappingService jpiMappingService = null;
    static private IRdfJPIMappingService rdfJpiMappingService = null;
    static private ISparqlJPIMappingService sparqlJpiMappingService = null;

    /**
     * @see #getApiContextProjectArea(boolean)
     */
    private static ThreadLocal<Uri> apiContextProjectArea = new ThreadLocal<Uri>();

    /**
     * This class is laid out as a static utility class, and that can not be instantiated.
     * 
     * @throws UnsupportedOperationException
     */
    private ProductDefinitionUtils() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("Do not instantiate."); //$NON-NLS-1$
    }

    /**
     * Performs the static initialization of the Product Definition API.
     * <p/>
     * This reads the RELM configuration, sets up the "admin" {@link HttpClient} and its
     * associated {@link HttpContext}, loads the JFS services, creates the PD storage area
     * and, unless disabled, runs the automatic upgrade.
     */
    static public synchronized void init(HttpParams appContext, IAppStaticContext jfsStaticContext)
            throws InitializationException
    {
        // init is synchronized on the class, the same lock used by getVvcServices and getVvcApi,
        // so those calls wait while init runs on another thread.
        RELMConfig relmConfig = null;
        try
        {
            relmConfig = RELMConfig.getInstance(jfsStaticContext);
        }
        catch (Throwable t)
        {
            // Any failure to read the configuration, including unchecked ones, is logged and
            // turned into an InitializationException.
            new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, getStackTrace(t)).log();
            throw new InitializationException(t);
        }

        // Without a finalized configuration, init logs the problem and returns normally. No
        // client, services or storage area are set up, so getAdminHttpClient returns null and
        // getPdStorageService throws IllegalStateException.
        if (relmConfig == null || !relmConfig.isFinalized())
        {
            new PdError(ErrorDefinition.NOT_INSTALLED).log();
            return;
        }

        productConfiguratorServiceRootUrl = relmConfig.getRelmFrontSideUrl();

        /*
         * Create and set the adminHttpClient.
         */
        JazzHttpClient defaultClient = HttpClientBuilder.buildOAuthProviderClient();
        // The same client is published under "httpClient" in the application parameters and kept
        // as the admin client.
        appContext.setParameter(HTTP_CLIENT_PARAM_NAME, defaultClient);
        adminHttpClient = defaultClient;
        adminHttpContext = defaultClient.createDefaultHttpContext();
        OAuthContextUtil.setOAuthAccessToken(adminHttpContext, new OAuthAccessToken("", ""));
        OAuthContextUtil.setOAuthConsumerProperties(adminHttpContext, relmConfig.getOAuthConsumerProperties());

        // The JFS services must be set before the first API operation. startApiOperation creates
        // the VVC services, and the mock ones are built from jfsServices. Setting them also
        // rebuilds the resource service mapping.
        ProductDefinitionUtils.setJfsServices(new JfsServices(relmConfig));
        try
        {
            // executeJfsRequest refuses to run without a ThreadContext, so the admin context is
            // installed for the storage-area creation and removed again in the finally block.
            ThreadContext.set(adminHttpContext);
            ProductDefinitionUtils.setHttpClient(ProductDefinitionUtils.getAdminHttpClient());

            ProductDefinitionUtils.startApiOperation(adminHttpClient, "ProductDefinitionUtils.init", null);
            try
            {
                StorageManagementUtils.createPdStorageArea();
            }
            finally
            {
                // finalizeApiOperation also clears the thread's HttpClient. The outer finally
                // clears it again in case startApiOperation itself threw before this inner try was
                // entered.
                ProductDefinitionUtils.finalizeApiOperation();
            }
        }
        catch (ProductDefinitionException pde)
        {
            pde.log();
            throw new InitializationException(pde);
        }
        finally
        {
            ThreadContext.set(null);
            ProductDefinitionUtils.setHttpClient(null);
        }

        // Reached only after the storage area was created, because a failure above throws first.
        if (!TrackedResourceSetUpdater.isRunning())
            TrackedResourceSetUpdater.start();

        String propertyValue = ProductDefinitionProperties.getInstance().getProperty(
                "disable.automatic.upgrade"); //$NON-NLS-1$
        // The upgrade runs unless the property is "true", ignoring case. An absent value or any
        // other value runs it.
        if (propertyValue == null || !Boolean.parseBoolean(propertyValue))
        {
            ThreadContext.set(adminHttpContext);
            ProductDefinitionUtils.setHttpClient(ProductDefinitionUtils.getAdminHttpClient());
            try
            {
                ProductDefinitionUtils.startApiOperation(adminHttpClient, "ProductDefinitionUtils.startUpgrade", null);
                try
                {
                    // Runs under the admin client and context. The finally blocks below remove
                    // both from this thread afterwards.
                    UpgradeThread.startUpgrade(false);
                }
                finally
                {
                    ProductDefinitionUtils.finalizeApiOperation();
                }
            }
            catch (ProductDefinitionException pde)
            {
                pde.log();
                throw new InitializationException(pde);
            }
            finally
            {
                ProductDefinitionUtils.setHttpClient(null);
                ThreadContext.set(null);
            }
        }
    }

    /**
     * Starts an API operation by creating an {@link ApiMonitor} with information about any
     * services called during this API operation. It should be started on the API operation thread.
     * <p/>
     * The {@link ApiMonitor} should be ended as soon as the API operation is complete.
     * <p/>
     * Also, this method is responsible for making sure that the VVC services have
     * been configured.
     * 
     * @throws ProductDefinitionException 
     */
    static public ApiMonitor startApiOperation(HttpClient client, String apiRequest, ApiArguments apiArguments)
            throws ProductDefinitionException
    {
        // If getVvcServices throws, the client and the started monitor are already in place on
        // this thread.
        ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperationWithoutVvc(
                client, 
                apiRequest, 
                apiArguments);

        /*
         * The only effect of this call is to get the VvcServices object to be created, and
         * its initialization will be done if needed.
         */
        getVvcServices();

        return apiMonitor;
    }

    /**
     * Same as startApiOperation, but it never creates the VVC services.
     */
    static public ApiMonitor startApiOperationWithoutVvc(HttpClient client, String apiRequest, ApiArguments apiArguments)
            throws ProductDefinitionException
    {
        ProductDefinitionUtils.setHttpClient(client);

        /*
         * Make sure that a user remembered by a previous operation on this thread is not
         * reused.
         */
        currentUserUriForThread.set(null);

        ApiMonitor monitor = ProductDefinitionUtils.getApiMonitor();
        monitor.startApiOperation(apiRequest, apiArguments);
        return monitor;
    }

    /**
     * The user is taken from the incoming request and remembered for this thread, so
     * getCurrentUser does not call the current user service. A null user URI leaves that service
     * call as the fallback. A global user set with setCurrentUser still takes precedence.
     */
    static public ApiMonitor startApiOperation(HttpRequest currentRequest, HttpClient client, String apiRequest,
            ApiArguments apiArguments) throws ProductDefinitionException
    {
        ProductDefinitionUtils.setHttpClient(client);

        IBasicJfsClient jfsBasicClient = JfsBasicClient.create(currentRequest);
        String userUriString = jfsBasicClient.getCurrentUserEntry().getUserUri();

        Uri currentUserUri = userUriString == null
                ? null
                : new Uri(userUriString);

        ProductDefinitionUtils.currentUserUriForThread.set(currentUserUri);

        ApiMonitor monitor = getApiMonitor();
        monitor.startApiOperation(currentUserUri, apiRequest, apiArguments);

        return monitor;
    }

    /**
     * Ends the API operation usage-logging. This must be called after
     * {@link #startApiOperation(HttpClient, String, ApiArguments)} when the API operation is
     * complete.
     * 
     * @see ApiMonitor
     */
    static public void finalizeApiOperation()
    {
        // Must run once for every started operation, normally in a finally block. The project area
        // from setApiContextProjectArea and the ThreadContext are not cleared here.
        getApiMonitor().endApiOperation();
        currentUserUriForThread.set(null);
        ProductDefinitionUtils.setHttpClient(null);
    }

    static public IndexerDate getJfsIndexerDate()
    {
        return jfsIndexerDate;
    }

    /**
     * @return The JFS services that are currently loaded.
     */
    static public JfsServices getJfsServices()
    {
        return jfsServices;
    }

    static public void setJfsServices(JfsServices jfsServices)
    {
        ProductDefinitionUtils.jfsServices = jfsServices;
        resetServiceMapping();
    }

    static public IVvcServices getVvcServices() throws ProductDefinitionException
    {
        return getVvcServices(USE_MOCK_VVC);
    }

    /**
     * @param useMockServices The mock VVC services will be used instead of the real one.
     *
     * @return  The loaded VVC services. If the VVC services have not been initialized, then the
     *          services will be initialized before being returned.
     *
     * @throws ProductDefinitionException
     *
     * @see #init(HttpParams, IAppStaticContext)
     * @see #getVvcServices()
     */
    public static synchronized IVvcServices getVvcServices(
    		final boolean useMockServices) 
    				throws ProductDefinitionException
    {
        // Created once. The flag passed on the first call decides between mock and real, and later
        // calls return the same services whatever flag they pass. After setVvcServices(null), the
        // next call creates them again.
        if (vvcServices == null)
        {
            String vvcRootServicesDocumentUrl = null;      

            if (useMockServices)
            {
                ProductDefinitionUtils.setVvcServices(new MockVvcServices(jfsServices));
                // The VvcApi is replaced together with the services, so lazy creation always
                // leaves a matching pair.
                ProductDefinitionUtils.setVvcApi(new MockVvcApiImpl());
            }
            else
            {
                RELMConfig config = RELMConfig.getInstance();
                vvcRootServicesDocumentUrl = config.getVvcRootServicesDocumentURL();

                ProductDefinitionUtils.setVvcServices(new VvcServices(vvcRootServicesDocumentUrl));
                ProductDefinitionUtils.setVvcApi(new VvcApiImpl());
            }
        }

        return vvcServices;
    }

    /**
     * Sets the VVC services and resets the service mapping.
     * 
     * @param vvcServices
     */
    static public void setVvcServices(IVvcServices vvcServices)
    {
        // Setting the services this way leaves vvcApi unchanged.
        ProductDefinitionUtils.vvcServices = vvcServices;
        resetServiceMapping();
    }

    static public ILqeServices getLqeServices() throws ProductDefinitionException
    {
        if (ProductDefinitionUtils.lqeServices != null)
        {
            return lqeServices;
        }

        // Without an override, each call builds a new LqeServices from the configuration; nothing
        // is cached.
        return new LqeServices(RELMConfig.getInstance());
    }

    /**
     * Overrides the LQE services returned by {@link #getLqeServices()}.
     * 
     * @param lqeServices
     */
    static public void setLqeServices(ILqeServices lqeServices)
    {
        ProductDefinitionUtils.lqeServices = lqeServices;
    }

    /**
     * Rebuilds the resource service mapping from the currently set JFS and VVC services.
     */
    private static void resetServiceMapping()
    {
        // Rebuilt from scratch, so services set to null drop out of the mapping.
        resourceServiceMapping.clear();

        if (jfsServices != null)
        {
            resourceServiceMapping.addResourceServices(jfsServices.getServicesForMapping());
        }

        if (vvcServices != null)
        {
            resourceServiceMapping.addResourceServices(vvcServices.getServicesForMapping());
        }
    }
    
    static public synchronized VvcApi getVvcApi() throws ProductDefinitionException
    {
        // vvcApi is created only together with missing services. If services were set with
        // setVvcServices and no VvcApi was ever set, this still returns null.
        if (ProductDefinitionUtils.vvcApi == null)
        {
            getVvcServices();
        }

        return ProductDefinitionUtils.vvcApi;
    }
    
    static public void setVvcApi(VvcApi vvcApi)
    {
        ProductDefinitionUtils.vvcApi = vvcApi;
    }
    
    static public String getProductDefinitionServiceRootUrl()
    {
        return productConfiguratorServiceRootUrl;
    }

    /**
     * @param productDefinitionServiceRootUrl
     */
    static public void setProductDefinitionServiceRootUrl(String productDefinitionServiceRootUrl)
    {
        ProductDefinitionUtils.productConfiguratorServiceRootUrl = productDefinitionServiceRootUrl;
    }

    /**  
     * @return The JfsResourceService object that can store AbstractResource objects in the PD content
     * area.
     */
    static public JfsResourceService<AbstractPdRdfResource> getPdStorageService()
    {
        // Fails with IllegalStateException when init has not set the JFS services, for example
        // when the configuration was not finalized.
        if (ProductDefinitionUtils.jfsServices == null)
        {
            throw new IllegalStateException("null jfsServices");
        }

        JfsResourceService<AbstractPdRdfResource> pdStorageService = jfsServices.getPdStorageService();
        if (pdStorageService == null)
        {
            throw new IllegalStateException("null pdStorageService from jfsServices");
        }

        return pdStorageService;
    }

    /**
     * @param request
     * @return The {@link HttpResponse} to the JFS HTTP request.
     * 
     * @throws IOException
     * @throws ProductDefinitionException
     */
    static public HttpResponse executeJfsRequest(HttpUriRequest request) throws IOException, ProductDefinitionException
    {
        // The client comes from setHttpClient, normally through startApiOperation, and the context
        // comes from ThreadContext. Either one missing is reported as an internal error before
        // anything is sent.
        HttpClient httpClient = getHttpClient();

        if (httpClient == null)
        {
            throw new ProductDefinitionInternalException(new PdError(
                    ErrorDefinition.INTERNAL_ERROR_FOR_LOG, "No threadlocal HttpClient was set."));
        }

        // This cannot be null
        HttpContext httpContext = ThreadContext.get();
        if (httpContext == null)
        {
            throw new ProductDefinitionInternalException(new PdError(
                    ErrorDefinition.INTERNAL_ERROR_FOR_LOG, "No ThreadContext was set."));
        }

        // The log text is built only when debug is enabled for the service-call logger, so the
        // header loops cost nothing otherwise.
        if (serviceCallLogger.isDebugEnabled())
        {
            StringBuilder sb = new StringBuilder();
            sb.append("HttpRequest:\n"); //$NON-NLS-1$
            sb.append("    Method=").append(request.getMethod()).append('\n'); //$NON-NLS-1$
            sb.append("    URI=").append(request.getURI()).append('\n'); //$NON-NLS-1$
            sb.append("    Headers:\n"); //$NON-NLS-1$
            for (Header header : request.getAllHeaders())
            {
                // Credentials are not written to the log.
                String headerValue = "Authorization".equalsIgnoreCase(header.getName()) ? "****" : header.getValue(); //$NON-NLS-1$ //$NON-NLS-2$
                sb.append("        ").append(header.getName()).append('=').append(headerValue).append('\n'); //$NON-NLS-1$
            }
            serviceCallLogger.debug(sb.toString());
        }

        HttpResponse response = httpClient.execute(request, httpContext);

        if (serviceCallLogger.isDebugEnabled())
        {
            StringBuilder sb = new StringBuilder();
            sb.append("HttpResponse:\n"); //$NON-NLS-1$
            sb.append("    Request Method=").append(request.getMethod()).append('\n'); //$NON-NLS-1$
            sb.append("    Request URI=").append(request.getURI()).append('\n'); //$NON-NLS-1$
            sb.append("    Statusline=").append(HttpStatusUtils.getStatusLineDetails(response.getStatusLine())) //$NON-NLS-1$
                    .append('\n');
            sb.append("    Headers:\n"); //$NON-NLS-1$
            for (Header header : response.getAllHeaders())
            {
                sb.append("        ").append(header.getName()).append('=').append(header.getValue()).append('\n'); //$NON-NLS-1$
            }
            serviceCallLogger.debug(sb.toString());
        }
        /*
         * An authentication failure against JFS is reported as an internal error.
         */
        int statusCode = response.getStatusLine().getStatusCode();
        // Every other status, 4xx and 5xx included, is returned for the caller to check.
        if (statusCode != 401 && statusCode != 407)
        {
            return response;
        }
        consumeEntity(response);
        throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.UNAUTHORIZED_FOR_JFS,
                HttpStatusUtils.getStatusLineDetails(response.getStatusLine())));
    }

    /**
     * @return the ThreadLocal {@link HttpClient} that is used for the request that is
     * currently being processed.
     */
    static public HttpClient getHttpClient()
    {
        return apiHttpClient.get();
    }

    /**
     * Sets the ThreadLocal {@link HttpClient} used by the current API operation. Setting
     * null clears it.
     * 
     * @param httpClient
     */
    static public void setHttpClient(HttpClient httpClient)
    {
        apiHttpClient.set(httpClient);
    }

    /**
     * @return The {@link HttpContext} used for the "admin" interactions with JTS.
     */
    static public HttpContext getAdminHttpContext()
    {
        return adminHttpContext;
    }

    /**
     * @param adminHttpContext
     */
    static public void setAdminHttpContext(HttpContext adminHttpContext)
    {
        ProductDefinitionUtils.adminHttpContext = adminHttpContext;
    }

    /**
     * @return The {@link HttpClient} used for the "admin" interactions with JTS.
     */
    static public HttpClient getAdminHttpClient()
    {
        return adminHttpClient;
    }

    /**
     * @param adminHttpClient
     */
    static public void setAdminHttpClient(HttpClient adminHttpClient)
    {
        ProductDefinitionUtils.adminHttpClient = adminHttpClient;
    }

    /**
     * @return A debug/trace-level log used by the Product Configurator
     */
    static public Logger getLogger()
    {
        return logger;
    }


    /**
     * @return A log for the details of JFS Query API usage.
     */
    static public Logger getQueryLogger()
    {
        return queryLogger;
    }

    /**
     * @return A debug/trace-level log used for the HttpRequests and HttpResponses
     * used to access external services.
     */
    static public Logger getServiceCallLogger()
    {
        return serviceCallLogger;
    }

    /**
     * @return The {@link ApiMonitor} for the current thread.
     */
    static public ApiMonitor getApiMonitor()
    {
        return apiMonitor.get();
    }

    /**
     * @return The Uri for the current RELM user. This is normally obtained from the JFS current
     * user service, unless a user has been set with {@link #setCurrentUser(Uri)} or was already
     * determined for this thread.
     * 
     * @see #setCurrentUser(Uri)
     * 
     * @throws ProductDefinitionException 
     */
    static public Uri getCurrentUser() throws ProductDefinitionException
    {
        // Lookup order is the global override from setCurrentUser, then the value remembered for
        // this thread, then the JFS current user service. Only the last step sends an HTTP
        // request.
        if (ProductDefinitionUtils.currentUserUri != null)
        {
            return ProductDefinitionUtils.currentUserUri;
        }
        if (currentUserUriForThread.get() != null)
        {
            return currentUserUriForThread.get();
        }

        Uri currentUserUri;

        ApiServiceUsageEntry usageEntry = ProductDefinitionUtils.getApiMonitor().getUsageEntry("JFS current user"); //$NON-NLS-1$

        HttpResponse response = null;
        try
        {
            HttpGet getCurrentUserRequest = new HttpGet(jfsServices.getCurrentUserServiceUrl());
            getCurrentUserRequest.addHeader("Accept", "application/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$

            usageEntry.setServiceRequest(getCurrentUserRequest);
            usageEntry.start();

            try
            {
                response = executeJfsRequest(getCurrentUserRequest);

                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();

                if (statusCode == HttpStatus.SC_OK)
                {
                    if (response.getEntity() == null)
                    {
                        throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, "Missing entity returned from JFS current user service.")); //$NON-NLS-1$
                    }
                    // The whole response body is taken as the user URI.
                    String currentUserUriString = EntityUtils.toString(response.getEntity());
                    currentUserUri = new Uri(currentUserUriString);

                    // Remember in case we need to get it again during this thread.
                    currentUserUriForThread.set(currentUserUri);
                    return currentUserUri;
                }
                else
                {
                    List<PdError> errorList = new ArrayList<PdError>();
                    errorList.add(new PdError(ErrorDefinition.JTS_REQUEST_FAILED));
                    errorList.add(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, "JFS current user service failed: " //$NON-NLS-1$
                            + HttpStatusUtils.getStatusLineDetails(statusLine)));
                    throw new ProductDefinitionInternalException(errorList);
                }
            }
            finally
            {
                // Runs on success and failure so that the connection is released. The response is
                // still null if the request itself threw.
                consumeEntity(response);
            }
        }
        catch (OAuthUnauthorizedException e)
        {
            // An OAuth failure leaves as the unchecked RuntimeOAuthException rather than a
            // ProductDefinitionException.
            throw new RuntimeOAuthException();
        }
        catch (IOException ioe)
        {
            throw new ProductDefinitionInternalException(ioe);
        }
        finally
        {
            // The usage entry is ended on every path, with a null response when none was received.
            usageEntry.end(response);
        }

    }

    /**
     * Sets the "current user" value for <b>all</b> processing. This will override any value that 
     * would be queried from the JTS server. Setting this to null means that the actual current user 
     * will be queried from JTS.
     * 
     * @param currentUserUri If non-null, then this is the RELM user's Uri that will be considered
     * as the "current user" for all processes on <b>all</b> threads.
     */
    static public void setCurrentUser(Uri currentUserUri)
    {
        // Affects all threads at once and takes precedence even over a user taken from a request
        // by startApiOperation.
        ProductDefinitionUtils.currentUserUri = currentUserUri;
    }

    static public void executeResourceRequest(AbstractResourceRequest request)
            throws ProductDefinitionException
    {
        IResourceService<?> resourceService = request.getResourceService();
        /*
         * This will have no effect if the resource service is not
         * being cached.
         */
        StorageCache cache = resourceService.getStorageCache();
        if (cache != null)
        {
            /*
             * First, see if we've already cached this resource. If so
             * then skip the rest of this entirely.
             */
            AbstractResource resource = cache.getResource(request);

            // A cache hit sets the resource and returns before any listener is called. No usage
            // entry is recorded and no HTTP request is sent.
            if (resource != null)
            {
                request.setResource(resource);
                // This is required only for the GetResourceRequest.
                ((GetResourceRequest) request).setExecuted();
                return;
            }
        }

        ResourceServiceListenerHandler listenerHandler = resourceService.getListenerHandler();
        if (listenerHandler != null)
        {
            listenerHandler.callResourceServiceListenersBeforeRequest(request);
        }

        ApiServiceUsageEntry usageEntry = ProductDefinitionUtils.getApiMonitor().getUsageEntry(resourceService.getServiceName());
        List<PdError> errors = new ArrayList<PdError>();
        HttpResponse response = null;

        HttpUriRequest jfsRequest = request.getHttpRequest();
        usageEntry.setServiceRequest(jfsRequest);

        try
        {
            usageEntry.start();
            response = executeJfsRequest(jfsRequest);

            // setHttpResponse reports problems by adding them to errors. They are thrown only
            // after the finally block has released the response and called the listeners.
            request.setHttpResponse(response, errors);
        }
        catch (IOException ioe)
        {
            // If handleIOException returns without throwing, errors stays empty and this method
            // returns normally with no response set on the request.
            resourceService.handleIOException(ioe);
        }
        finally
        {
            // The entity is consumed, the usage entry ended and the after-request listeners called
            // whether the request succeeded, failed or threw. The response is still null here if
            // execution itself threw.
            ProductDefinitionUtils.consumeEntity(response);

            usageEntry.end(response);

            if (listenerHandler != null)
            {
                listenerHandler.callResourceServiceListenersAfterRequest(request);
            }
        }

        if (!errors.isEmpty())
        {
            // The first error alone decides the exception type, but all collected errors go into
            // it.
            if (errors.get(0).getErrorDefinition().isForUserException())
            {
                throw new ProductDefinitionUserException(errors);
            }
            else
            {
                throw new ProductDefinitionInternalException(errors);
            }
        }
    }

    /**
     * This performs as the single resource request version could, but groups requests whose
     * services share a bulk operations service and executes each group in one call.
     *
     * @throws ProductDefinitionException
     */
    static void executeResourceRequests(Collection<? extends AbstractResourceRequest> resourceRequests)
            throws ProductDefinitionException
    {
        // An empty collection returns at once, without calling any listener or service.
        if (resourceRequests.isEmpty())
        {
            return;
        }

        ProductDefinitionException absorbedPdException = null;

        /*
         * Requests grouped by the IBulkOperationsService that can process them.
         */
        Map<IBulkOperationsService, List<AbstractResourceRequest>> bulkRequests = new HashMap<IBulkOperationsService, List<AbstractResourceRequest>>();

        /*
         * Requests whose service has no bulk operations service are executed singly.
         */
        List<AbstractResourceRequest> singularRequests = new ArrayList<AbstractResourceRequest>();

        for (AbstractResourceRequest request : resourceRequests)
        {
            IResourceService<?> resourceService = request.getResourceService();

            /*
             * This will have no effect if the resource service is not being cached.
             */
            StorageCache cache = resourceService.getStorageCache();
            if (cache != null)
            {
                /*
                 * First, see if we've already cached this resource. If so then skip the rest of this 
                 * entirely.
                 */
                AbstractResource resource = cache.getResource(request);

                if (resource != null)
                {
                    request.setResource(resource);
                    // This is required only for the GetResourceRequest.
                    ((GetResourceRequest) request).setExecuted();
                    continue;
                }
            }

            /*
             * Sort the request into its bulk operations service group. A group that ends up
             * with a single request is executed singly at the end of this method.
             */
            IBulkOperationsService candidateService = resourceService.getBulkOperationsService();
            
            if (candidateService == null)
            {
                singularRequests.add(request);
                continue;
            }
            // Groups are keyed by the bulk service object itself, using its equals and hashCode.
            // HashMap gives the groups no defined execution order.
            List<AbstractResourceRequest> bulkList = bulkRequests.get(candidateService);
            if (bulkList == null)
            {
                bulkList = new ArrayList<AbstractResourceRequest>();
                bulkRequests.put(candidateService, bulkList);
            }
            bulkList.add(request);
        }

        /*
         * Groups of size one are moved over to the singular requests.
         */
        List<IBulkOperationsService> singularity = new ArrayList<IBulkOperationsService>();
        for (IBulkOperationsService service : bulkRequests.keySet())
        {
            List<AbstractResourceRequest> requestList = bulkRequests.get(service);
            // For example, three requests for service A and one for service B leave A as a bulk
            // group of three, while B's single request is executed through executeResourceRequest.
            if (requestList.size() == 1)
            {
                singularRequests.add(requestList.get(0));
                singularity.add(service);
            }
        }
        // The entries are removed only after the key set loop has ended, because removing them
        // inside it would throw ConcurrentModificationException.
        for (IBulkOperationsService service : singularity)
        {
            bulkRequests.remove(service);
        }

        /*
         * Now that we have sorted out the singular vs bulk requests, we can do the HTTP operations for 
         * the bulk services.
         */
        for (Entry<IBulkOperationsService, List<AbstractResourceRequest>> candidate : bulkRequests.entrySet())
        {
            for (AbstractResourceRequest resourceRequest : candidate.getValue())
            {
                ResourceServiceListenerHandler listenerHandler = resourceRequest.getResourceService().getListenerHandler();
                if (listenerHandler != null)
                {
                    listenerHandler.callResourceServiceListenersBeforeRequest(resourceRequest);
                }
            }
            try
            {
                IBulkOperationsService bulkOperationsService = candidate.getKey();
                bulkOperationsService.executeRequestsUsingBulkOperationsService(candidate.getValue());
            }
            catch (ProductDefinitionException pde)
            {
                // A failed group does not stop the remaining groups or the single requests. The
                // first exception becomes the one thrown at the end and later failures add their
                // errors to it, so its type, user or internal, is that of the first failure.
                if (absorbedPdException == null)
                {
                    absorbedPdException = pde;
                }
                else
                {
                    absorbedPdException.addErrors(pde);
                }
            }
            
            // The after-request listeners run for every request of the group, whether or not the
            // bulk call threw.
            for (AbstractResourceRequest resourceRequest : candidate.getValue())
            {
                ResourceServiceListenerHandler listenerHandler = resourceRequest.getResourceService().getListenerHandler();
                if (listenerHandler != null)
                {                
                    listenerHandler.callResourceServiceListenersAfterRequest(resourceRequest);
                }
            }
        }

        for (AbstractResourceRequest request : singularRequests)
        {
            try
            {
                executeResourceRequest(request);
            }
            catch (ProductDefinitionException pde)
            {
                /*
                 * Given that we are doing many requests, lump all of them into a single ProductDefinitionException
                 * and let the higher caller deal with it.
                 */
                if (absorbedPdException == null)
                {
                    absorbedPdException = pde;
                }
                else
                {
                    absorbedPdException.addErrors(pde);
                }
            }
        }

        if (absorbedPdException != null)
        {
            throw absorbedPdException;
        }
    }

    /**
     * Executes a Sparql describe query against the JFS query service, waiting while the
     * indexer is not yet up to date.
     * 
     * @param queryTitle
     *            A String identifying the "name" of the query.
     * 
     * @param queryStatementSparql
     *            The Sparql query, fully prepared, to be sent to the service
     * 
     * @return The {@link Model} results of the query
     * 
     * @throws ProductDefinitionException
     */
    static public Model executeSparqlDescribeQuery(String queryTitle, String queryStatementSparql)
            throws ProductDefinitionException
    {
        return executeSparqlDescribeQuery(queryTitle, queryStatementSparql, null);
    }
    
    /**
     * See {@link #executeSparqlDescribeQuery(String, String)}. This method allows an explicit
     * security context for the query.
     * 
     * @param securityContext
     *            The explicit security context to use for the queries. If null, then the
     *            normal default logic applies.
     *            
     * @see #executeSparqlDescribeQuery(String, String)            
     */
    static public Model executeSparqlDescribeQuery(String queryTitle, String queryStatementSparql, Uri securityContext)
            throws ProductDefinitionException
    {
        long maxQueryWaitMs = ProductDefinitionProperties.getQueryMaxWaitMsForIndexer();

        ApiServiceUsageEntry queryUsageEntry = null;
        HttpResponse response = null;

        // Read once, so every retry of this query sends the same If-Modified-Since date.
        String ifModifiedSinceDateString = jfsIndexerDate.getIfModifiedSinceDate();

        /*
         * The query is converted from URLs to JPIs before it is sent.
         */
        String mappedQueryStatementSparql;
        // The text that is sent, logged and reported in errors is the JPI form produced here, not
        // the caller's query.
        try
        {
            mappedQueryStatementSparql = ProductDefinitionUtils
                 .getSparqlJpiMappingService().convertSparqlQuery(queryStatementSparql);
        }
        catch (TeamRepositoryException e)
        {
            throw new ProductDefinitionInternalException(e);
        }

        ApiDescribeQueryEntry apiDescribeQueryEntry = ProductDefinitionUtils.getApiMonitor().getDescribeQueryEntry(queryTitle,
                mappedQueryStatementSparql);

        try
        {

            long queryStartTimeMs = System.currentTimeMillis();

            String sparqlQueryServiceUrl = jfsServices.getQueryServiceUrl();
            JfsSparqlQuery jfsSparqlQuery = new JfsSparqlQuery(sparqlQueryServiceUrl, mappedQueryStatementSparql, securityContext == null ? null : securityContext.asUriString(), 0);
            jfsSparqlQuery.addHeader("If-Modified-Since", ifModifiedSinceDateString); //$NON-NLS-1$

            do
            {
                apiDescribeQueryEntry.recordServiceCallStart();

                queryUsageEntry = ProductDefinitionUtils.getApiMonitor().getUsageEntry("JFS query"); //$NON-NLS-1$
                queryUsageEntry.setServiceRequest(jfsSparqlQuery);
                queryUsageEntry.start();
                response = executeJfsRequest(jfsSparqlQuery);
                int statusCode = response.getStatusLine().getStatusCode();
                apiDescribeQueryEntry.recordServiceCallEnd(statusCode == HttpStatus.SC_OK);

                // A 412 means the indexer has not yet caught up with the If-Modified-Since date.
                // The query is repeated after a wait until a 200 arrives or the limit is passed.
                // With a limit of 30000 ms, a 412 seen after 31000 ms fails, while one seen after
                // 29000 ms waits and retries. The total time can therefore exceed the limit by one
                // sleep plus one request.
                if (statusCode == HttpStatus.SC_PRECONDITION_FAILED)
                {
                    long queryCurrentTimeMs = System.currentTimeMillis();
                    if ((queryCurrentTimeMs - queryStartTimeMs) > maxQueryWaitMs)
                    {
                        List<PdError> errorList = new ArrayList<PdError>();
                        errorList.add(new PdError(ErrorDefinition.JTS_QUERY_INDEXER_TOOK_TOO_LONG));
                        errorList.add(new PdError(ErrorDefinition.QUERY_INDEXER_TOOK_TOO_LONG, Long
                                .toString(queryCurrentTimeMs - queryStartTimeMs)));
                        throw new ProductDefinitionInternalException(errorList);
                    }
                    queryUsageEntry.end(response);
                    queryWait(apiDescribeQueryEntry, queryCurrentTimeMs - queryStartTimeMs);
                    if (Thread.currentThread().isInterrupted())
                    {
                        throw new ProductDefinitionInternalException(new InterruptedException());
                    }
                    // The retried request is sent again without the Authorization header left on
                    // it by the previous attempt.
                    jfsSparqlQuery.removeHeaders("Authorization");
                    consumeEntity(response);
                }
                else if (statusCode != HttpStatus.SC_OK)
                {
                    List<PdError> errorList = new ArrayList<PdError>();
                    errorList.add(new PdError(ErrorDefinition.JTS_REQUEST_FAILED));
                    errorList.add(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, "query \"" + mappedQueryStatementSparql //$NON-NLS-1$
                            + "\" failed", jfsSparqlQuery, response)); //$NON-NLS-1$
                    throw new ProductDefinitionInternalException(errorList);
                }
            }
            while (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK);

            queryUsageEntry.end(response);

            // The 200 body is parsed as RDF/XML into a Jena Model.
            RdfJsonEntity entity = new RdfJsonEntity(response.getEntity(), "application/rdf+xml");
            Model resultModel = entity.getModel();

            IRdfJPIMappingService rdfJPIMappingService = getRdfJpiMappingService();

            /*
             * Do the JPI-to-URL transition on the results.
             */
            rdfJPIMappingService.convertRdfModel(
                    resultModel, 
                    com.ibm.team.jfs.app.resource.format.IRdfJPIMappingService.MappingDirection.TO_URL, 
                    null,
                    true);

            return resultModel;
        }
        catch (Throwable t)
        {
            // Any failure marks the service call as failed. ProductDefinitionExceptions pass
            // through unchanged, and everything else, unchecked exceptions included, is wrapped.
            apiDescribeQueryEntry.recordServiceCallEnd(false);

            if (t instanceof ProductDefinitionException)
            {
                throw (ProductDefinitionException) t;
            }

            throw new ProductDefinitionInternalException(t);
        }
        finally
        {
            // Runs on every path. A null response, from a request that never completed, is
            // tolerated by both the consume and the end calls.
            consumeEntity(response);
            apiDescribeQueryEntry.recordCompletion();
            if (queryUsageEntry != null)
            {
                queryUsageEntry.end(response);
            }
            apiDescribeQueryEntry.recordCompletion();
            if (queryLogger.isDebugEnabled() || queryLogger.isEnabledFor(Level.ALL)) 
            {        	
            	queryLogger.debug(apiDescribeQueryEntry.getReport(0, true));
            }
        }
    }
    
    public static String getRfc1123DateString(Date date) 
    {
    	return DateUtils.formatDate(date);
    }
    
    public static Date parseRfc1123DateString(final String dateStr) throws ProductDefinitionException
    {
        try
        {
            return DateUtils.parseDate(dateStr);
        }
        catch (DateParseException dpe)
        {
            throw new ProductDefinitionInternalException(dpe);
        }
    }

    /**
     * Sleeps for the given time.
     * 
     * @param milliseconds
     */
    static private void waitForMilliseconds(long milliseconds)
    {
        try
        {
            // Thread.sleep clears the interrupt flag when it throws, and the flag is set again
            // here.
            Thread.sleep(milliseconds);
        }
        catch(InterruptedException t)
        {
            // An interruption ends the wait early and is kept on the thread.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Sleeps before the next poll of the indexer, longer once the query has run past the
     * reduce-poll-frequency threshold, and records the time actually slept.
     * 
     * @param apiQueryEntry
     * @param currentQueryTime
     */
    static void queryWait(ApiQuerySearchEntry apiQueryEntry, long currentQueryTime)
    {
        long beginSleepTimeMs = System.currentTimeMillis();
        long sleepTime;
        // For example, with a threshold of 10000 ms, a query that has waited 4000 ms sleeps the
        // short time and one that has waited 12000 ms sleeps the long time. The recorded value is
        // the measured time, which is shorter if the sleep was interrupted.
        if (currentQueryTime > ProductDefinitionProperties.getQueryReducePollFrequencyAfterMs())
        {
            sleepTime = ProductDefinitionProperties.getQuerySleepTimeLongMs();
        }
        else
        {
            sleepTime = ProductDefinitionProperties.getQuerySleepTimeShortMs();
        }

        waitForMilliseconds(sleepTime);

        long endSleepTimeMs = System.currentTimeMillis();
        apiQueryEntry.addSleepTimeMillis(endSleepTimeMs - beginSleepTimeMs);
    }

    static public List<QueryResult> executeSparqlSelectQuery(
            SparqlQuery query,
            Map<String, ?> queryArguments)
                    throws ProductDefinitionException
    {
        return executeSparqlSelectQuery(query, queryArguments, null);
    }

    /**
     * Executes the input query.
     * 
     * @param query
     * @return
     * @throws ProductDefinitionException
     * @see {@link #executeSparqlDescribeQuery(String, String)}
     * @see {@link #setApiContextProjectArea(Uri)}
     */
    static public List<QueryResult> executeSparqlSelectQuery(
            SparqlQuery query,
            Map<String, ?> queryArguments,
            Uri securityContext)
                    throws ProductDefinitionException
    {
        return executeSparqlSelectQuery(query.getTitle(queryArguments), query.getQuery(queryArguments), securityContext);
    }

    static public List<QueryResult> executeSparqlSelectQuery(String queryTitle, String queryStatementSparql)
            throws ProductDefinitionException
    {
    	return executeSparqlSelectQuery(queryTitle, queryStatementSparql, null);
    }

    static public List<QueryResult> executeSparqlSelectQuery(String queryTitle, String queryStatementSparql, Uri securityContext)
            throws ProductDefinitionException
    {
        long maxQueryWaitMs = ProductDefinitionProperties.getQueryMaxWaitMsForIndexer();
        // The wait limit comes from the properties. The four-argument form lets a caller pass its
        // own limit.
        return executeSparqlSelectQuery(queryTitle, queryStatementSparql, securityContext, maxQueryWaitMs);
    }

    /**
     * See 'executeSparqlSelectQuery'. This variant takes the maximum time, in milliseconds, to
     * wait for the indexer before failing.
     *
     * @param queryTitle
     * @param queryStatementSparql
     * @param securityContext
     * @param maxQueryWaitMs
     * @return
     * @throws ProductDefinitionException
     */
    static public List<QueryResult> executeSparqlSelectQuery(String queryTitle, String queryStatementSparql, Uri securityContext, long maxQueryWaitMs)
            throws ProductDefinitionException
    {
        String mappedQueryStatementSparql;
        try
        {
            mappedQueryStatementSparql = ProductDefinitionUtils
                    .getSparqlJpiMappingService().convertSparqlQuery(queryStatementSparql);
        }
        catch (TeamRepositoryException e)
        {
            throw new ProductDefinitionInternalException(e);
        }

        IJPIMappingService jpiMappingService = ProductDefinitionUtils.getJpiMappingService();
        
        /*
         * After the JPI-to-URL mapping, this holds the URL version of the results.
         */
        List<QueryResult> queryResults = new ArrayList<QueryResult>();

        String sparqlQueryServiceUrl = jfsServices.getQueryServiceUrl();

        ApiPaginatedQuerySearchEntry apiSelectQueryEntry = ProductDefinitionUtils.getApiMonitor().getSelectQueryEntry(queryTitle, mappedQueryStatementSparql);

        // As in the describe query, the date is read once and reused for every retry.
        String ifModifiedSinceDateString = jfsIndexerDate.getIfModifiedSinceDate();
        try
        {
            JfsSparqlQuery jfsSparqlQuery = new JfsSparqlQuery(sparqlQueryServiceUrl, mappedQueryStatementSparql, securityContext == null ? null : securityContext.asUriString(), 0);
            jfsSparqlQuery.setHeader("If-Modified-Since", ifModifiedSinceDateString); //$NON-NLS-1$

            HttpResponse response;
            String queryUrl = null;

            int statusCode;

            /*
             * Keep asking until the service doesn't require us to wait any more.
             */
            long queryStartTimeMs = System.currentTimeMillis();
            ApiServiceUsageEntry apiServiceUsageEntry = null;
            response = null;
            try
            {
                do
                {
                    apiServiceUsageEntry = ProductDefinitionUtils.getApiMonitor().getUsageEntry("JFS query"); //$NON-NLS-1$
                    apiServiceUsageEntry.setServiceRequest(jfsSparqlQuery);

                    apiServiceUsageEntry.start();
                    apiSelectQueryEntry.recordServiceCallStart();
                    response = executeJfsRequest(jfsSparqlQuery);
                    apiServiceUsageEntry.end(response);

                    statusCode = response.getStatusLine().getStatusCode();
                    apiSelectQueryEntry.recordServiceCallEnd(statusCode == HttpStatus.SC_OK);

                    if (statusCode == HttpStatus.SC_PRECONDITION_FAILED)
                    {
                        long queryCurrentTimeMs = System.currentTimeMillis();
                        if ((queryCurrentTimeMs - queryStartTimeMs) > maxQueryWaitMs)
                        {
                            List<PdError> errorList = new ArrayList<PdError>();
                            errorList.add(new PdError(ErrorDefinition.JTS_QUERY_INDEXER_TOOK_TOO_LONG));
                            errorList.add(new PdError(ErrorDefinition.QUERY_INDEXER_TOOK_TOO_LONG, Long
                                    .toString(queryCurrentTimeMs - queryStartTimeMs)));
                            throw new ProductDefinitionInternalException(errorList);
                        }
                        queryWait(apiSelectQueryEntry, queryCurrentTimeMs - queryStartTimeMs);
                        if (Thread.currentThread().isInterrupted())
                        {
                            throw new ProductDefinitionInternalException(new InterruptedException());
                        }
                        jfsSparqlQuery.removeHeaders("Authorization");
                        consumeEntity(response);
                    }
                    else if (statusCode != HttpStatus.SC_OK)
                    {
                        List<PdError> errorList = new ArrayList<PdError>();
                        errorList.add(new PdError(ErrorDefinition.JTS_REQUEST_FAILED));
                        errorList.add(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, "query \"" + queryStatementSparql //$NON-NLS-1$
                                + "\" failed\n", jfsSparqlQuery, response)); //$NON-NLS-1$
                        throw new ProductDefinitionInternalException(errorList);
                    }
                }
                while (statusCode != HttpStatus.SC_OK);
                // The first page's results are added directly to queryResults. queryUrl stays null
                // unless a "Next" link came back.
                queryUrl = getQueryResultsFromResponse(response, queryResults, jpiMappingService, IQueryResults.QueryType.INDEX);
            }
            catch (Throwable t)
            {
                apiSelectQueryEntry.recordServiceCallEnd(false);

                if (t instanceof ProductDefinitionException)
                {
                    throw (ProductDefinitionException) t;
                }

                throw new ProductDefinitionInternalException(t);
            }
            finally
            {
                // apiServiceUsageEntry is null only if the loop never reached its first
                // getUsageEntry call.
                if (apiServiceUsageEntry != null)
                {
                    apiServiceUsageEntry.end(response);
                }

                consumeEntity(response);
            }

            /*
             * If there's another page, then continue retrieving results until we have them all.
             */
            while (queryUrl != null)
            {
                // Each further page is fetched with a plain GET of the rebuilt URL, and its
                // results are appended to the same list. A non-200 page fails the whole query, and
                // the results gathered so far are not returned.
                HttpGet getJfsRequest = new HttpGet(queryUrl);
                apiServiceUsageEntry = ProductDefinitionUtils
                        .getApiMonitor()
                        .getUsageEntry("JFS query");
                apiServiceUsageEntry.setServiceRequest(getJfsRequest);
                apiServiceUsageEntry.start();
                apiSelectQueryEntry.recordStartGetNextPage();
                response = null;
                try
                {
                    response = executeJfsRequest(getJfsRequest);
                    apiServiceUsageEntry.end(response);

                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                    {
                        List<PdError> errorList = new ArrayList<PdError>();
                        errorList.add(new PdError(ErrorDefinition.JTS_REQUEST_FAILED));
                        errorList.add(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, "query \"" + queryStatementSparql
                                + "\" failed", getJfsRequest, response)); //$NON-NLS-1$
                        throw new ProductDefinitionInternalException(errorList);
                    }

                    queryUrl = getQueryResultsFromResponse(response, queryResults, jpiMappingService, IQueryResults.QueryType.INDEX);
                }
                finally
                {
                    apiServiceUsageEntry.end(response);
                    apiSelectQueryEntry.recordEndGetNextPage();
                    consumeEntity(response);
                }
            }

            return queryResults;
        }
        catch (UnsupportedEncodingException uee)
        {
            throw new ProductDefinitionInternalException(uee);
        }
        catch (URISyntaxException use)
        {
            throw new ProductDefinitionInternalException(use);
        }
        catch (IOException ioe)
        {
            // Only IOExceptions from the paging loop arrive here. One thrown during the first
            // request is already wrapped by the inner catch of Throwable.
            List<PdError> errorList = new ArrayList<PdError>();
            errorList.add(new PdError(ErrorDefinition.JTS_REQUEST_FAILED));
            errorList.add(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, ProductDefinitionUtils.getStackTrace(ioe)));
            throw new ProductDefinitionInternalException(errorList);
        }
        finally
        {
            apiSelectQueryEntry.recordCompletion();
            // Set in finally, so a failed query reports however many results were collected before
            // the failure.
            apiSelectQueryEntry.setNumberOfSolutions(queryResults.size());
            if (queryLogger.isDebugEnabled() || queryLogger.isEnabledFor(Level.ALL)) 
            {        	
            	queryLogger.debug(apiSelectQueryEntry.getReport(0, true));
            }
        }
    }

    /**
     * Get all of the {@link QueryResult}s from the current page of results and return the next-page
     * URL, if any.
     *
     * @param response
     * @param queryResults
     * @param jpiMappingService
     * @param queryType
     * @return The URL for the next page of results for the query, if the "Next"
     * link was found. Otherwise, returns null.
     * @throws ProductDefinitionException
     */
    static private String getQueryResultsFromResponse(
            HttpResponse response, List<QueryResult> queryResults,
            IJPIMappingService jpiMappingService,
            IQueryResults.QueryType queryType) throws ProductDefinitionException
    {
        InputStream responseContent = null;
        IQueryResults queryResultsResults = null;

        try
        {
            responseContent = response.getEntity().getContent();

            queryResultsResults = QueryResultsFactory.getQueryResults(queryType,
                    responseContent);

            for (QueryResult queryResult : queryResultsResults)
            {
                mapQueryResultFromJpiToUrl(queryResult, jpiMappingService);
                queryResults.add(queryResult);
            }

            /*
             * The next page is fetched from the JFS service URL for this query type, with the
             * query part of the "Next" link.
             */
            String nextUrl = queryResultsResults.getLink(IQueryResults.LinkType.NEXT);

            if (nextUrl == null)
            {
                return null;
            }

            try
            {
                URI urlForParsing = new URI(nextUrl);

                /*
                 * The query part is already URL encoded by JFS.
                 */
                String query = urlForParsing.getRawQuery();

                String queryServiceUrl = null;
                if (queryType.equals(IQueryResults.QueryType.INDEX))
                {
                    queryServiceUrl = jfsServices.getQueryServiceUrl();
                }
                else if (queryType.equals(IQueryResults.QueryType.TEXT))
                {
                    queryServiceUrl = jfsServices.getFullTextSearchServiceUrl();
                }
                else
                {
                    // Only INDEX and TEXT have a service URL. Any other type reaches this point
                    // after the current page's results were already added to the list, and the
                    // IllegalArgumentException is not wrapped by the catch clauses below.
                    throw new IllegalArgumentException("invalid queryType"); //$NON-NLS-1$
                }
                // Only the query part of the "Next" link is kept. Its scheme, host and path are
                // replaced by the configured service URL for the query type, so a link whose query
                // is "page=2" becomes that service URL followed by "?page=2".
                return queryServiceUrl + '?' + query;
            }
            catch (URISyntaxException e)
            {
                throw new ProductDefinitionInternalException(e);
            }
        }
        catch (IllegalStateException ise)
        {
            throw new ProductDefinitionInternalException(ise);
        }
        catch (IOException e)
        {
            List<PdError> errorList = new ArrayList<PdError>();
            errorList.add(new PdError(ErrorDefinition.JTS_REQUEST_FAILED));
            errorList
                .add(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, ProductDefinitionUtils.getStackTrace(e)));
            throw new ProductDefinitionInternalException(errorList);
        }
        finally
        {
            // The parsed results are terminated before the raw content stream is closed. Both
            // steps run even when parsing or the link lookup fails.
            if (queryResultsResults != null)
            {
                queryResultsResults.terminate();
            }
            
            if (responseContent != null)
            {
                try
                {
                    responseContent.close();
                }
                catch (IOException e)
                {
                    // Nothing sensible to do; continue.
                }
            }
        }
    }

    /**
     * Replaces the JPI value of each URI binding with its URL.
     * 
     * @param queryResult
     * @param jpiMappingService
     * @throws ProductDefinitionException
     */
    static private void mapQueryResultFromJpiToUrl(QueryResult queryResult, IJPIMappingService jpiMappingService)
            throws ProductDefinitionException
    {
        try
        {
            List<QueryResult.Binding> updatedBindingList = new ArrayList<QueryResult.Binding>();
            for (Map.Entry<String, QueryResult.Binding> varsEntry : queryResult.getBindings().entrySet())
            {
                String variable = varsEntry.getKey();
                QueryResult.Binding binding = varsEntry.getValue();

                if (binding.getType().equals(QueryResult.BindingType.URI))
                {
                    String jpi = binding.getValue();
                    String url = jpiMappingService.jpiToUrl(jpi);
                    // Only URI bindings are mapped. Literal and other bindings keep their values.
                    // The mapped binding carries no datatype or language.
                    updatedBindingList.add(new QueryResult.Binding(variable, QueryResult.BindingType.URI, url, null, null));
                }
            }

            /*
             * We have to do this *after* iterating over the values in the map, to avoid
             * modifying the map during iteration.
             */
            for (QueryResult.Binding binding : updatedBindingList)
            {
                // Each new binding carries the same variable name as the JPI binding it came from.
                queryResult.addBinding(binding);
            }
        }
        catch (TeamRepositoryException e)
        {
            throw new ProductDefinitionInternalException(e);
        }
    }

    static public String getSparqlTerm(RDFNode rdfNode)
    {
        // For example, a literal with the text a"b and language en becomes "a\"b"@en. A typed
        // literal gets ^^ and its datatype URI in angle brackets. A resource becomes its URI in
        // angle brackets. Blank nodes are rejected.
        StringBuilder sb = new StringBuilder();
        if (rdfNode.isLiteral())
        {
            Literal literal = rdfNode.asLiteral();
            sb.append('"');
            appendSparqlStringContent(sb, literal.getString());
            sb.append('"');
            String lang = literal.getLanguage();
            if (lang != null && !lang.isEmpty())
            {
                sb.append("@").append(lang);
            }
            String datatype = literal.getDatatypeURI();
            if (datatype != null && !datatype.isEmpty())
            {
                sb.append("^^<").append(datatype).append('>');
            }
        }
        else if (rdfNode.isAnon())
        {
            throw new IllegalArgumentException("Cannot use blank nodes in sparql queries.");
        }
        else
        {
            // The URI is written between the angle brackets without escaping.
            sb.append('<').append(rdfNode.asResource().getURI()).append('>');
        }
        return sb.toString();
    }

    /**
     * Appends the characters of a SPARQL string literal body, using the SPARQL escape
     * sequences for quotes, backslashes and line-breaking characters.
     */
    private static void appendSparqlStringContent(StringBuilder sb, String value)
    {
        for (int i = 0; i < value.length(); ++i)
        {
            char c = value.charAt(i);
            // Other characters, including other control characters, are copied unchanged. For
            // example, a tab becomes the two characters backslash and t.
            switch (c)
            {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default: sb.append(c); break;
            }
        }
    }

    static public String getSparqlTerm(Uri uri)
    {
        return getSparqlTerm(uri.asResource());
    }

    static public String getSparqlTerm(boolean value)
    {
        // createTypedLiteral gives the value an XSD datatype, so true is written as "true"
        // followed by ^^ and the XSD boolean datatype URI.
        return getSparqlTerm(ResourceFactory.createTypedLiteral(value));
    }

    static public String getSparqlTerm(int value)
    {
        return getSparqlTerm(ResourceFactory.createTypedLiteral(value));
    }

    static public Map<Uri, Float> executeFullTextSearch(String searchQuery) throws ProductDefinitionException
    {
    	return executeFullTextSearch(searchQuery, null);
    }
    
    static public Map<Uri, Float> executeFullTextSearch(String searchQuery, Uri securityContext) throws ProductDefinitionException
    {
        Map<Float, Set<Uri>> scoreUriMap = new HashMap<Float, Set<Uri>>();

        List<QueryResult> searchResults = doFullTextSearch(searchQuery, securityContext);

        for (QueryResult searchResult : searchResults)
        {
            Map<String, QueryResult.Binding> bindings = searchResult.getBindings();

            // Every result must bind both "score" and "resource". A missing binding fails with a
            // NullPointerException and a non-numeric score fails with a NumberFormatException, and
            // neither is wrapped in a ProductDefinitionException.
            Float score = Float.valueOf(bindings.get("score").getValue()); //$NON-NLS-1$

            Set<Uri> uris = scoreUriMap.get(score);
            if (uris == null)
            {
                // A LinkedHashSet keeps URIs that share one score in the order the service
                // returned them, and that order carries over into the returned map.
                uris = new LinkedHashSet<Uri>();
                scoreUriMap.put(score, uris);
            }
            Uri uri = new Uri(bindings.get("resource").getValue()); //$NON-NLS-1$
            uris.add(uri);
        }

        List<Float> scores = new ArrayList<Float>(scoreUriMap.keySet());
        Collections.sort(scores);

        Map<Uri, Float> uriScoreMap = new LinkedHashMap<Uri, Float>();
        // Scores are walked from highest to lowest, so the returned map iterates best match first.
        // A URI that came back with several scores keeps only its highest one. For example,
        // results (A, 0.5), (B, 0.9), (A, 0.7) give B=0.9 followed by A=0.7.
        for (int i = scores.size() - 1; i >= 0; --i)
        {
            Float score = scores.get(i);

            Set<Uri> uris = scoreUriMap.get(score);
            for (Uri uri : uris)
            {
                if (!uriScoreMap.containsKey(uri))
                {
                    uriScoreMap.put(uri, score);
                }
            }
        }

        return uriScoreMap;
    }

    /**
     * Does a text query with the passed in search expression.
     * 
     * @param searchQuery
     *            Search query, may not be null
     * @return List<QueryResult> of the search results
     * @throws ProductDefinitionException
     */
    static private List<QueryResult> doFullTextSearch(String searchQuery, Uri securityContext) throws ProductDefinitionException
    {

        long maxQueryWaitMs = ProductDefinitionProperties.getQueryMaxWaitMsForIndexer();

        List<QueryResult> queryResults = new ArrayList<QueryResult>();

        IJPIMappingService jpiMappingService = ProductDefinitionUtils.getJpiMappingService();

        String textSearchServiceUrl = jfsServices.getFullTextSearchServiceUrl();

        ApiPaginatedQuerySearchEntry apiTextSearchEntry =
                ProductDefinitionUtils
                .getApiMonitor()
                .getTextSearchEntry("", searchQuery);

        String ifModifiedSinceDateString = jfsIndexerDate.getIfModifiedSinceDate();
        try
        {
            /*
             * The search query is passed in the content.
             */
            HttpPost postSearchRequest = new HttpPost(textSearchServiceUrl);
            // The body is the search query exactly as given and is declared form-urlencoded, so
            // the caller's string must already be in that form.
            postSearchRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
            postSearchRequest.setHeader("If-Modified-Since", ifModifiedSinceDateString);
            if (securityContext != null)
            {
                // Cut at the first line break so that the owning-context value stays on a single
                // header line.
                postSearchRequest.addHeader("X-Jazz-Owning-Context", truncateAtFirstCRLF(securityContext.asUriString()));
            }
            StringEntity postSearchEntity = new StringEntity(searchQuery, "UTF-8");
            postSearchRequest.setEntity(postSearchEntity);

            HttpResponse response;
            String queryUrl = null;

            int statusCode;

            /*
             * Keep asking until the service doesn't require us to wait any more.
             */
            long queryStartTimeMs = System.currentTimeMillis();
            ApiServiceUsageEntry apiServiceUsageEntry = null;
            response = null;
            try
            {
                do
                {
                    apiServiceUsageEntry = ProductDefinitionUtils.getApiMonitor().getUsageEntry("JFS search"); //$NON-NLS-1$
                    apiServiceUsageEntry.setServiceRequest(postSearchRequest);

                    apiServiceUsageEntry.start();
                    apiTextSearchEntry.recordServiceCallStart();

                    response = executeJfsRequest(postSearchRequest);
                    apiServiceUsageEntry.end(response);

                    statusCode = response.getStatusLine().getStatusCode();
                    apiTextSearchEntry.recordServiceCallEnd(statusCode == HttpStatus.SC_OK);

                    if (statusCode == HttpStatus.SC_PRECONDITION_FAILED)
                    {
                        long queryCurrentTimeMs = System.currentTimeMillis();
                        if ((queryCurrentTimeMs - queryStartTimeMs) > maxQueryWaitMs)
                        {
                            List<PdError> errorList = new ArrayList<PdError>();
                            errorList.add(new PdError(ErrorDefinition.JTS_QUERY_INDEXER_TOOK_TOO_LONG));
                            errorList.add(new PdError(ErrorDefinition.QUERY_INDEXER_TOOK_TOO_LONG, Long
                                    .toString(queryCurrentTimeMs - queryStartTimeMs)));
                            throw new ProductDefinitionInternalException(errorList);
                        }
                        queryWait(apiTextSearchEntry, queryCurrentTimeMs - queryStartTimeMs);
                        if (Thread.currentThread().isInterrupted())
                        {
                            throw new ProductDefinitionInternalException(new InterruptedException());
                        }
                        // As with the SPARQL queries, the retry goes out without the Authorization
                        // header from the previous attempt.
                        postSearchRequest.removeHeaders("Authorization");
                        consumeEntity(response);
                    }
                    else if (statusCode != HttpStatus.SC_OK)
                    {
                        List<PdError> errorList = new ArrayList<PdError>();
                        errorList.add(new PdError(ErrorDefinition.JTS_REQUEST_FAILED));
                        errorList.add(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, "full-text search \"" + searchQuery //$NON-NLS-1$
                                + "\" failed\n", postSearchRequest, response)); //$NON-NLS-1$
                        throw new ProductDefinitionInternalException(errorList);
                    }
                }
                while (statusCode != HttpStatus.SC_OK);
                // TEXT makes the next-page URL use the full-text search service instead of the
                // query service.
                queryUrl = getQueryResultsFromResponse(response, queryResults, jpiMappingService, 
                        IQueryResults.QueryType.TEXT);
            }
            catch (Throwable t)
            {
                apiTextSearchEntry.recordServiceCallEnd(false);

                if (t instanceof ProductDefinitionException)
                {
                    throw (ProductDefinitionException) t;
                }

                throw new ProductDefinitionInternalException(t);
            }
            finally
            {
                if (apiServiceUsageEntry != null)
                {
                    apiServiceUsageEntry.end(response);
                }

                consumeEntity(response);
            }

            /*
             * If there's another page, then continue retrieving results until we have them all.
             */
            while (queryUrl != null)
            {
                // Later pages are fetched with GET, not by repeating the POST with its body.
                HttpGet getJfsRequest = new HttpGet(queryUrl);
                apiServiceUsageEntry = ProductDefinitionUtils
                        .getApiMonitor()
                        .getUsageEntry("JFS search");
                apiServiceUsageEntry.setServiceRequest(getJfsRequest);
                apiServiceUsageEntry.start();
                apiTextSearchEntry.recordStartGetNextPage();
                response = null;
                try
                {
                    response = executeJfsRequest(getJfsRequest);
                    apiServiceUsageEntry.end(response);

                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                    {
                        List<PdError> errorList = new ArrayList<PdError>();
                        errorList.add(new PdError(ErrorDefinition.JTS_REQUEST_FAILED));
                        errorList.add(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, "full-text search \"" + searchQuery
                                + "\" failed", getJfsRequest, response)); //$NON-NLS-1$
                        throw new ProductDefinitionInternalException(errorList);
                    }

                    queryUrl = getQueryResultsFromResponse(response, queryResults, jpiMappingService, IQueryResults.QueryType.TEXT);
                }
                finally
                {
                    apiServiceUsageEntry.end(response);
                    apiTextSearchEntry.recordEndGetNextPage();

                    consumeEntity(response);
                }

            }

        }
        catch (UnsupportedEncodingException uee)
        {
            throw new ProductDefinitionInternalException(uee);
        }
        catch (IOException ioe)
        {
            List<PdError> errorList = new ArrayList<PdError>();
            errorList.add(new PdError(ErrorDefinition.JTS_REQUEST_FAILED));
            errorList.add(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, ProductDefinitionUtils.getStackTrace(ioe)));
            throw new ProductDefinitionInternalException(errorList);
        }
        finally
        {
            apiTextSearchEntry.recordCompletion();
            apiTextSearchEntry.setNumberOfSolutions(queryResults.size());
            if (queryLogger.isDebugEnabled() || queryLogger.isEnabledFor(Level.ALL)) 
            {        	
            	queryLogger.debug(apiTextSearchEntry.getReport(0, true));
            }
        }

        return queryResults;
    }

    /**
     * @param t The throwable whose stack trace is wanted.
     * @return The output of printStackTrace() for the throwable, as a String.
     */
    public static String getStackTrace(Throwable t)
    {
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        // printStackTrace also writes the chain of causes, so the returned text includes them.
        t.printStackTrace(printWriter);

        return result.toString();
    }

    /**
     * Consumes the entity's content with {@link EntityUtils#consume(HttpEntity)}, which
     * releases the stream so that the connection can be reused.
     * 
     * @param entity
     * 
     */
    static void consumeEntity(HttpEntity entity)
    {
        // All consumeEntity overloads do nothing on null, so they can be called from finally
        // blocks before a response exists.
        if (entity == null)
        {
            return;
        }

        try
        {
           EntityUtils.consume(entity);

            // Only entities consumed without an exception are recorded.
            if (recordConsumedEntities)
            {
                synchronized(consumedEntities)
                {
                    consumedEntities.add(entity);
                }
            }
        }
        catch (IOException ioe)
        {
            /*
             * Only logged at debug level.
             */
            ProductDefinitionUtils.logger.debug("IOException from consumeContent: " + getStackTrace(ioe));
        }
        catch (UnsupportedOperationException uoe)
        {
            /*
             * Ignored.
             */
        }
    }

    static public void consumeEntity(HttpResponse response)
    {
        if (response == null)
        {
            return;
        }

        HttpEntity entity = response.getEntity();
        if (entity == null)
        {
            return;
        }

        consumeEntity(entity);

    }

    static public void consumeEntity(HttpRequest request)
    {
        if (request == null)
        {
            return;
        }

        /* 
         * Only an HttpEntityEnclosingRequest can have an entity.
         */
        if (!(request instanceof HttpEntityEnclosingRequest))
        {
            return;
        }

        HttpEntityEnclosingRequest conmpositeRequest = (HttpEntityEnclosingRequest) request;
        HttpEntity entity = conmpositeRequest.getEntity();
        if (entity == null)
        {
            return;
        }

        consumeEntity(entity);

    }

    static ResourceServiceMapping getResourceServiceMapping()
    {
        return resourceServiceMapping;
    }

    /**
     * @param stream The {@link PrintStream} to write the results.
     * @param queryResults The query results to write.
     */
    static public void printQueryResults(PrintStream stream, Collection<QueryResult> queryResults)
    {
        stream.println("Query results:");
        for (QueryResult queryResult : queryResults)
        {
            Map<String, QueryResult.Binding> bindings = queryResult.getBindings();

            stream.println("  Bindings:");
            for (Entry<String, QueryResult.Binding> bindingEntry : bindings.entrySet())
            {
                stream.println("    " + bindingEntry.getKey() + '=' + bindingEntry.getValue().getValue());
            }
        }
    }

    static public String getSha256UrlSafeHashKey(String securityToCryptographicallyHash) throws ProductDefinitionException
    {
        return getUrlSafeHashKey(securityToCryptographicallyHash, "SHA-256");
    }

    static public String getSha512UrlSafeHashKey(String securityToCryptographicallyHash) throws ProductDefinitionException
    {
        return getUrlSafeHashKey(securityToCryptographicallyHash, "SHA-512");
    }

    private static String getUrlSafeHashKey(String securityToCryptographicallyHash, String algorithm)
            throws ProductDefinitionException
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            // The input is hashed as UTF-8 bytes, so the same string gives the same key on every
            // platform.
            digest.update(securityToCryptographicallyHash.getBytes("UTF-8"));
            byte[] inputBytes = digest.digest();

            byte[] safeBytes = Base64.encode(inputBytes);
            // Only '+' and '/' are replaced; '=' padding is kept. For example, a 32-byte SHA-256
            // digest encodes to 44 characters ending in one '='.
            for (int i = 0; i < safeBytes.length; ++i)
            {
                byte b = safeBytes[i];
                if (b == '+')
                {
                    safeBytes[i] = '-';
                }
                else if (b == '/')
                {
                    safeBytes[i] = '_';
                }
            }

            return new String(safeBytes, "UTF-8");
        }
        catch (NoSuchAlgorithmException nsae)
        {
            throw new ProductDefinitionInternalException(nsae);
        }
        catch (UnsupportedEncodingException uee)
        {
            throw new ProductDefinitionInternalException(uee);
        }
    }

    /**
     * @return The List of consumed entities. This can be useful in unit tests to make sure that all
     * entities that should have been consumed actually were consumed. Because this list can grow
     * quite long, it should be cleared with {@link #clearConsumedEntities()} to free up the memory.
     */
    public static List<HttpEntity> getConsumedEntities()
    {
        synchronized(consumedEntities)
        {
            // The returned list is a read-only view of the live list, not a copy. Entities
            // recorded later show up in it, and iterating it does not hold the lock.
            return Collections.unmodifiableList(consumedEntities);
        }
    }

    /** 
     * Clears the list of recorded consumed entities.
     */
    public static void clearConsumedEntities()
    {
        synchronized(consumedEntities)
        {
            consumedEntities.clear();
        }
    }

    /**
     * @param recordConsumedEntities If true, then consumed entities are recorded in 
     * {@link #consumedEntities}
     */
    public static void recordConsumedEntities(boolean recordConsumedEntities)
    {
        ProductDefinitionUtils.recordConsumedEntities = recordConsumedEntities;
    }

    /**
     * @return The JPI Mapping service override if set, otherwise the OSGi service.
     * 
     * @throws ProductDefinitionException
     */
    static public IJPIMappingService getJpiMappingService() throws ProductDefinitionException
    {
        if (jpiMappingService != null)
        {
            return jpiMappingService;
        }

        return PdBundleActivator.getOsgiService(IJPIMappingService.class);
    }

    /**
     * @param jpiMappingService The IJPIMappingService that will override the OSGi service. If
     * null, the OSGi service is used.
     * 
     * @see #getJpiMappingService()
     */
    static public void setJpiMappingService(IJPIMappingService jpiMappingService)
    {
        ProductDefinitionUtils.jpiMappingService = jpiMappingService;
    }

    /**
     * @return The Rdf JPI Mapping service override if set, otherwise the OSGi service.
     * 
     * @throws ProductDefinitionException
     */
    static public IRdfJPIMappingService getRdfJpiMappingService() throws ProductDefinitionException
    {
        if (rdfJpiMappingService != null)
        {
            return rdfJpiMappingService;
        }

        return PdBundleActivator.getOsgiService(IRdfJPIMappingService.class);
    }

    /**
     * @param rdfJpiMappingService The IRdfJPIMappingService that will override the OSGi service. If
     * null, the OSGi service is used.
     * 
     * @see #getRdfJpiMappingService()
     */
    static public void setRdfJpiMappingService(IRdfJPIMappingService rdfJpiMappingService)
    {
        ProductDefinitionUtils.rdfJpiMappingService = rdfJpiMappingService;
    }

    /**
     * @return The Sparql JPI Mapping service override if set, otherwise the OSGi service.
     * 
     * @throws ProductDefinitionException
     */
    static public ISparqlJPIMappingService getSparqlJpiMappingService() throws ProductDefinitionException
    {
        if (sparqlJpiMappingService != null)
        {
            return sparqlJpiMappingService;
        }

        return PdBundleActivator.getOsgiService(ISparqlJPIMappingService.class);
    }

    /**
     * @param sparqlJpiMappingService The ISparqlJPIMappingService that will override the OSGi service. If
     * null, the OSGi service is used.
     * 
     * @see #getSparqlJpiMappingService()
     */
    static public void setSparqlJpiMappingService(ISparqlJPIMappingService sparqlJpiMappingService)
    {
        ProductDefinitionUtils.sparqlJpiMappingService = sparqlJpiMappingService;
    }

    /**
     * @param nonNullRequired If a null value is not allowable for the return
     * value for this call, then if it is unable to find the project context
     * from any source, this will result in an exception.
     * 
     * @see ProductDefinitionInternalException
     * 
     * @return The project area to use for the current API operation. A value
     * set with {@link #setApiContextProjectArea(Uri)} is used first
     * ({@link Uri#EMPTY} meaning none); otherwise the project context of the
     * {@link SecurityContext} is used.
     * 
     * @see #setApiContextProjectArea(Uri)
     */
    public static Uri getApiContextProjectArea(boolean nonNullRequired) throws ProductDefinitionException
    {
        Uri projectArea = apiContextProjectArea.get();

        if (projectArea != null)
        {
            // Uri.EMPTY means explicitly no project area. Unlike an unset value, it does not fall
            // back to the security context.
            if (projectArea.equals(Uri.EMPTY))
            {
                projectArea = null;
            }
        }
        else
        {
            try
            {
                // Any failure here, including a missing security context, yields null instead of
                // an exception.
                projectArea =
                        new Uri(SecurityContext.get().getProjectContext());
            }
            catch (Throwable t)
            {
                /*
                 * Without a usable security context, no project area is used.
                 */
                projectArea = null;
            }
        }

        if (nonNullRequired)
        {
            if (projectArea == null)
            {
                throw new ProductDefinitionInternalException(
                            new PdError(ErrorDefinition.PROJECT_CONTEXT_REQUIRED_BUT_MISSING));
            }
        }

        return projectArea;
    }

    static public void setApiContextProjectArea(Uri projectArea)
    {
        // Thread-local and kept until it is set again. finalizeApiOperation does not reset it.
        // Setting null restores the security context fallback.
        ProductDefinitionUtils.apiContextProjectArea.set(projectArea);
    }


    /**
     * Returns the input up to, but not including, the first line feed or carriage return.
     * 
     * @param input
     * @return
     */
    static public String truncateAtFirstCRLF(String input)
    {
        // For example, "abc\r\ndef" and "abc\ndef" both give "abc". Input without a line break is
        // returned whole. A null input throws NullPointerException.
        int index = input.length();

        int lineFeedIndex = input.indexOf('\n');
        if (lineFeedIndex >= 0)
        {
            index = lineFeedIndex;
        }

        int returnIndex = input.indexOf('\r');
        if (returnIndex >= 0 && returnIndex < index)
        {
            index = returnIndex;
        }

        return input.substring(0, index);
    }

    /**
     * Registers the bean with the platform MBean server under the {@link ObjectName}
     *    "<i>baseName</i>:type=<i><b>mbean</b>.getClass().getSimpleName()</i>"
     * replacing any bean already registered under that name.
     * 
     * @param baseName   The domain part of the ObjectName.
     *
     * @param mbean      The bean to register. This cannot be null.
     *                   
     * @return           true if the bean was registered, false if anything
     *                   caused it to fail. 
     *                   
     * @throws           NullPointerException if any of the arguments are <b>null</b>                  
     */
    static public boolean registerMbean(String baseName, Object mbean)
    {
        if (baseName == null)
        {
            throw new NullPointerException("null name");
        }
        if (mbean == null)
        {
            throw new NullPointerException("null mbean");
        }

        ObjectName objectName = null;
        try
        {
            // A base name or class name that makes an invalid ObjectName is logged and gives
            // false.
            objectName = new ObjectName(baseName + ":type=" + mbean.getClass().getSimpleName());
        }
        catch (Throwable t)
        {
            new ProductDefinitionInternalException(t).log();
            return false;
        }

        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

        // A bean already registered under the name is unregistered first, so the new one replaces
        // it. If unregistering fails, nothing is registered and false is returned.
        if (mbs.isRegistered(objectName))
        {
            try
            {
                mbs.unregisterMBean(objectName);
            }
            catch (Throwable t)
            {
                new ProductDefinitionInternalException(t).log();
                return false;
            }
        }

        try
        {
            mbs.registerMBean(mbean, objectName);
            return true;
        }
        catch (Throwable t)
        {
            new ProductDefinitionInternalException(t).log();
            return false;
        }
    }
}
