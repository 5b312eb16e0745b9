/*
 * Serves as the base of REST front services. service either answers a request itself or prepares
 * it and returns false. To prepare it, service skips GET rootservices and loads the front-side
 * config. It rewrites the request onto the configured host if the request arrived under another
 * one, then looks for an OAuth access token. With a token it binds locale, security data and the
 * token to the thread and sends a CSRF cookie; without one it writes an authentication or error
 * response. Each do method runs rmpsService, which calls the matching rmps hook, turns exceptions
 * into JSON or plain-text error responses and always clears thread and request-local state.
 * Subclasses register allowed paths and verbs in a segment tree checked by isRegisteredOperation,
 * and use helpers for parameters, CSRF, internal-call and role checks, Accept negotiation and RDF
 * model input and output.
 */
package com.ibm.relm.frontservice.jaf;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.ibm.relm.frontservice.ActionNotAllowedException;
import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.ProcessSecurityData;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.RuntimeOAuthException;
import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.relm.frontservice.nls.Messages;
import com.ibm.relm.util.LocaleContext;
import com.ibm.relm.util.MessageHelper;
import com.ibm.team.jfs.app.RestService;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthContextUtil;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.oauth.OAuthInvalidOrExpiredTokenException;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.jfs.app.resource.format.JsonRdfEmitter;
import com.ibm.team.jfs.app.resource.format.JsonRdfParser;
import com.ibm.team.jfs.app.util.oauth.OAuthCookieNames;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.CSRFException;
import com.ibm.team.repository.common.transport.HostUtil;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.permission.SecurityHelper;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsGetRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.xtools.rmps.frontservice.jaf.common.BasicRmpsConfig;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsSystemBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;
import com.ibm.xtools.rmpx.common.DateTimeUtils;
import com.ibm.xtools.rmpx.common.IConstants;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.EntityEnclosingRequestWrapper;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Subclasses override the rmps hooks for the verbs they serve; every hook left alone answers 405
 * through methodNotAllowed. Per-request data lives in the request parameters, in thread contexts
 * that cleanUp clears, or in requestLocalObjects.
 */
public abstract class RmpsFrontService extends RestService {
    
    /**
     * Prefix of the 403 messages thrown by isRegisteredOperation; the service path is appended to
     * it.
     */
    protected static final String EXCEPTION_NO_REST_SERVICE_HANDLER =
            "There is no REST service handler registered for the path ";
    /**
     * Session attribute set to TRUE once the CSRF cookie has been sent for that session, so
     * getSessionAndSetHeader adds the cookie only once per session.
     */
    private static final String RELM_CSRF_INITIALIZED = "relm-csrf-initialized";
    /**
     * Name of the cookie whose value is the servlet session id, scoped by the context root as its
     * path.
     */
    private static final String CSRF_COOKIE = "relm-csrf-prevent";
    
    
    private static final Logger log = Logger.getLogger(RmpsFrontService.class);
    /**
     * Separate logger category, the class name plus .security, so cookie and CSRF decisions can be
     * traced without enabling trace for the whole class.
     */
    private static final Logger securityLog = Logger.getLogger(RmpsFrontService.class.getName() + ".security");


    /**
     * Host, port and scheme of the configured front-side URL; filled on the first service call and
     * then reused to detect requests that arrived under another host.
     */
    private HttpHost rmpsHost;
    /**
     * Objects stored by subclasses for one request, keyed by the request object; every access
     * locks the outer map, and cleanUp drops a request's entry.
     */
    private final Map<HttpRequest,Map<String,Object>> requestLocalObjects;

    
    /**
     * Root of the tree built by registerRmpsService and walked by isRegisteredOperation; each
     * child edge is one path segment, possibly the literal * or **.
     */
    private final MapNode serviceMap;
    
    public RmpsFrontService() {
        super();
        requestLocalObjects = new HashMap<HttpRequest,Map<String,Object>>();
        rmpsHost = null;
        serviceMap = new MapNode();
    }
    
    /**
     * Returns true only after writing a response itself: 503 when no config is available, an
     * authentication response when no token is found, or a JSON or plain-text error. Returns
     * false, leaving the response alone, for GET rootservices and once a token has been found and
     * the thread contexts are set.
     */
    public final boolean service(String method, HttpRequest request, HttpResponse response) throws IOException {        
        if(log.isTraceEnabled()) {
            // String.valueOf turns a null method into the text null instead of failing inside
            // StringBuilder.
            log.trace(new StringBuilder(String.valueOf(method)).append(' ').append(request.getRequestLine().getUri()).toString());
        }
        
        try {
            // GET on rootservices returns before any config lookup or authentication; for example,
            // /app/rootservices gives the relative path rootservices.
            if("GET".equalsIgnoreCase(method)) {
                String servicePath = getApplicationRelativeRequestPath(request);
                if("rootservices".equals(servicePath)) {
                    return false;
                }
            }
            
            BasicRmpsConfig.createInstance();
            RELMConfig frontSideConfig = RELMConfig.getInstance(request, response);
            // Without a front-side config nothing can be authenticated, so the request ends here
            // with 503 Service Unavailable.
            if(frontSideConfig == null) {
                response.setStatusCode(503);
                return true;
            }
            
            // Computed once from the configured front-side URL and kept for all later requests on
            // this instance.
            if(rmpsHost == null) {
                URI rmpsUri = URI.create(frontSideConfig.getRelmFrontSideUrl());
                rmpsHost = new HttpHost(rmpsUri.getHost(), rmpsUri.getPort(), rmpsUri.getScheme());
            }
            
            HttpHost incomingHost = (HttpHost)request.getParams().getParameter("com.ibm.team.jfs.request.host.info");
            if(!rmpsHost.equals(incomingHost)) {
                // Have to fix up the URI against the correct host
                String originalRequestUri = request.getRequestLine().getUri();
                String correctedRequestUri = originalRequestUri.replaceFirst(incomingHost.toURI(), rmpsHost.toURI());
                
                final RequestWrapper wrapper;
                // Requests with a body get the entity-enclosing wrapper so the body stays
                // reachable after the swap.
                if(request instanceof HttpEntityEnclosingRequest) {
                    HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest)request;
                    EntityEnclosingRequestWrapper newEntityRequest = new EntityEnclosingRequestWrapper(entityRequest);
                    newEntityRequest.setEntity(entityRequest.getEntity());
                    wrapper = newEntityRequest;
                }
                else {
                    wrapper = new RequestWrapper(request);
                }
                wrapper.setURI(URI.create(correctedRequestUri));
                // resetHeaders refills the wrapper's headers from the original request.
                wrapper.resetHeaders();
                // From here on request is the wrapper, so the token lookup and thread contexts
                // below see the corrected URI.
                request = wrapper;
            }
            
            // get the access token from the request or the authorization header
            OAuthAccessToken access = OAuthHelper.getAccessTokenFromRequest(request);
            // A header token is validated against the configured check-auth URL. An IOException
            // from that check leaves access null, so the request falls through to the
            // authentication response below.
            if (access == null && OAuthHelper.hasAuthorizationHeader(request)) {
                try {
                    access = OAuthHelper.getAccessTokenFromAuthorizationHeader(request, null, frontSideConfig.getCheckAuthUrl());
                } catch (IOException e) {
                    // OAuth error, so fall through
                }
            }
            
            // nothing to do if we have the access token object
            if (access != null) {
                // Stored under accessToken in the request parameters, where later code handling
                // this request can read it.
                request.getParams().setParameter("accessToken", access);
                
                setHttpContext(request, response, frontSideConfig, access);
                
                return false;
            }
            
            // No token was found: the response is prepared for authentication. shouldRedirect
            // picks the style; for example, it returns true for Accept text/html without a
            // registered Referer.
            OAuthConsumerProperties oauthConsumer = frontSideConfig.getOAuthConsumerProperties();
            OAuthProviderProperties oauthProvider = frontSideConfig.getOAuthProviderProperties();
            
            boolean shouldRedirect = shouldRedirect(request, frontSideConfig);
            OAuthHelper.updateResponseForAuthentication(oauthConsumer, oauthProvider, request, response, null, shouldRedirect);
                
            return true;
        }

        catch(Error | HttpException | JfsHttpException | RuntimeException t) {
            
            MessageBoxException mbe;
            
            final Throwable c = t.getCause();
            // Only a connection failure as the direct cause gets the offline message, with the
            // cause's localized text as explanation. Every other failure becomes the generic
            // internal error. Checked exceptions such as IOException are not caught and propagate
            // from service.
            if(c instanceof HttpHostConnectException || c instanceof ConnectException) {
                mbe = new MessageBoxException(MessageBoxException.Type.ERROR, Messages.getClientString("RmpsFrontService.JtsOffline"), t) //$NON-NLS-1$
                    .setExplanation(c.getLocalizedMessage())
                    .setUserAction(Messages.getClientString("RmpsFrontService.JtsOffline$useraction")); //$NON-NLS-1$
            }
            else {
                mbe = new MessageBoxException(MessageBoxException.Type.ERROR, Messages.getClientString("RmpsFrontService.InternalError"), t).setUserAction(Messages.getClientString("RmpsFrontService.InternalError$useraction")); //$NON-NLS-1$ //$NON-NLS-2$
            }
            
            // disable GZIP compression of this response
            response.setHeader("X-Jfs-AppContainerServlet-DisableGzip", Boolean.TRUE.toString());
            // sendJsonError takes the status from the MessageBoxException and switches to plain
            // text for LQE user agents.
            sendJsonError(request, response, mbe);
            return true;
        }
    }
    
    /**
     * Binds request-scoped state to the current thread: locale and security data through their
     * contexts, plus the token and consumer properties in the JFS HttpContext. cleanUp clears
     * LocaleContext and SecurityContext again.
     */
    private void setHttpContext(HttpRequest request, HttpResponse response, RELMConfig frontSideConfig,
    		OAuthAccessToken access) {
    	final Locale requestLocale = JfsSystemBasicClient.getLocaleOfRequest(request);
        final HttpContext jfsContext = ThreadContext.get();
        LocaleContext.set(requestLocale);
        SecurityContext.set(new ProcessSecurityData(request));
        
        // put the access object into a context for the thread to access later
        OAuthContextUtil.setOAuthAccessToken(jfsContext, access);
        
        // put the consumer into a context for the thread to access later
        OAuthContextUtil.setOAuthConsumerProperties(jfsContext, frontSideConfig.getOAuthConsumerProperties());
        
        // create the session if needed and set the CSRF cookie if it was not set for this session yet
        getSessionAndSetHeader(request, response);
    }

    /**
     * Sends the CSRF cookie once per servlet session. getSession creates the session if none
     * exists, and the attribute is set only after the header is added. Example: context root /app
     * and session id S give relm-csrf-prevent=S; Path=/app, plus ; secure when the request URI
     * begins with https.
     */
    private static void getSessionAndSetHeader(HttpRequest request,
            HttpResponse response) {
        HttpServletRequest servletRequest = (HttpServletRequest)request.getParams().getParameter("com.ibm.team.jfs.servlet.request");
        HttpSession session = servletRequest.getSession();
        Boolean initialized = (Boolean)session.getAttribute(RELM_CSRF_INITIALIZED);
        if (initialized==null || !initialized.equals(Boolean.TRUE)) {
            session = servletRequest.getSession();
            String contextRoot = (String) request.getParams().getParameter(
                    "com.ibm.team.jfs.request.context.path");
            String headerStr = "%s=%s; Path=%s";
            headerStr = String.format(headerStr, CSRF_COOKIE, session.getId(),
                    contextRoot);
            // Only an absolute request URI can start with https, so a path-only URI gets no secure
            // flag.
            if (request.getRequestLine().getUri().startsWith("https")) { //$NON-NLS-1$
                headerStr = headerStr + "; secure"; //$NON-NLS-1$
            }
            securityLog.trace(String.format(
                    "Set cookie header to add to response is: %s",
                    headerStr));
            response.addHeader("set-cookie", headerStr);
            securityLog
                    .trace(String
                            .format("Set cookie header added to response is: %s",
                                    response.getFirstHeader("set-cookie")));

            session.setAttribute(RELM_CSRF_INITIALIZED, Boolean.TRUE);
        }
    }
    
    /**
     * Creates the OAuth cookie names from the request.
     * 
     * @param request API request
     * @param config RELM config

     * @return OAuth cookie names for the request
     */
    protected static final OAuthCookieNames getOAuthCookieNames(HttpRequest request, HttpResponse response, RELMConfig config) throws URISyntaxException {
        // The cookie names depend on this request, the configured friend server and the context
        // root.
        String contextRoot = (String) request.getParams().getParameter("com.ibm.team.jfs.request.context.path");
        return new OAuthCookieNames(request, config.getJazzFriend(), contextRoot, null);
    }

    private static boolean shouldRedirect(HttpRequest request,
            RELMConfig rmpsConfig) {
        
        Header header;
        if(  (header = request.getFirstHeader("User-Agent")) != null && "JazzHttpClient".equals(header.getValue())) //$NON-NLS-1$
            return false;
        
        if( (header = request.getFirstHeader("Referer")) != null) { //$NON-NLS-1$
            String referer = header.getValue();
            if(referer != null) {
                String[] apps = rmpsConfig.getRegisteredJtsApplications();
                for(String app : apps) {
                    if(referer.startsWith(app)) {
                        return false;
                    }
                }
            }
        }
        
        if( (header = request.getFirstHeader("Accept")) != null) { //$NON-NLS-1$
            String accept = header.getValue();
            if(accept != null && accept.contains("text/html")) { //$NON-NLS-1$
                return true;
            }
            
        }
        
        return false;
    }

    /**
     * Checks the request for CSRF prevention; verified internal REST calls are allowed to proceed.
     * @param request
     */
    public static void preventCSRF(HttpRequest request) {
        // the RTC check needs a service context carrying the servlet request
        TeamServiceContext dupedContext = TeamServiceContext.duplicateContext();
        final HttpServletRequest servletRequest = (HttpServletRequest) request.getParams().getParameter("com.ibm.team.jfs.servlet.request");
        dupedContext.setHttpServletRequest(servletRequest);
        
        // setCurrent returns the previous context, which the finally block restores, so the
        // duplicate never stays on this thread after the check.
        final TeamServiceContext originalContext = TeamServiceContext.setCurrent(dupedContext);
        try {
            SecurityHelper.preventCSRF();
        } catch (CSRFException csrfException) {
        	// A request lacking the CSRF proof may still pass if checkForInternalRestCall accepts
        	// it. Otherwise the CSRFException, not the internal-call error, is what the caller
        	// receives.
        	try {
        		checkForInternalRestCall(request);
	        	securityLog
	        			.debug("Allowing request to proceed. Lacked CSRF prevention header but was a verified internal REST call.");
        	}
        	catch(RmpsRuntimeException e) {
        		// throw the original CSRFException
        		throw new RmpsRuntimeException(csrfException);
        	}
        } 
        finally {
            TeamServiceContext.setCurrent(originalContext);
        }
    }
    
    public static boolean isReferedFromSameApplication(HttpRequest request) {
    		Header referrerHeader = request.getFirstHeader("Referer");
    		if (referrerHeader==null) {
    			return false;
    		}
    		try {
				URI referrerURI = new URI(referrerHeader.getValue());
				URI targetURI = new URI(request.getRequestLine().getUri());
				return HostUtil.hostsEquiv(referrerURI.getHost(), targetURI.getHost());
			} catch (URISyntaxException e) {
				return false;
			}
    		
    		
    }
    
    /**
     * Common body of every do method: dispatches to the matching rmps hook, turns failures into
     * error responses, and runs cleanUp on every path. A status of 400 or more must come from
     * RmpsRuntimeException; a hook that sets one directly is rewritten to 500 and reported as an
     * internal error.
     */
    private void rmpsService(ServiceMethod method, HttpRequest request, HttpResponse response) throws IOException {
        RmpsRuntimeException internalError = null;
        // The start time is taken only with trace logging on, and the completion log in finally
        // uses it under the same condition.
        long nowMs = 0;
        if(log.isTraceEnabled()) {
            nowMs = System.currentTimeMillis();
        }
        try {
            try {
                switch(method) {
                    case DELETE : rmpsDelete(request, response); break;
                    case GET : rmpsGet(request, response); break;
                    case PUT : rmpsPut(request, response); break;
                    case POST : rmpsPost(request, response); break;
                    case HEAD : rmpsHead(request, response); break;
                    case OPTIONS : rmpsOptions(request, response); break;
                    case OTHER : rmpsOther(request, response); break;
                    case TRACE : rmpsTrace(request, response); break;
                }
                
                // Example: a hook that sets 404 itself ends with status 500 and an internal-error
                // body naming the request line.
                if(response.getStatusLine().getStatusCode() >= 400) {
                    response.setStatusCode(500);
                    internalError = new RmpsRuntimeException(500, new StringBuilder("RMPS service should use RmpsRuntimeException to report >= 400 problems: ") //$NON-NLS-1$
                        .append(request.getRequestLine().toString()).toString());
                }

            }
            catch(RmpsRuntimeException ex) {
                
                // An invalid or expired token wrapped in RmpsRuntimeException gets a fresh
                // authentication response instead of an error body. Any other cause keeps the
                // exception's status code and is reported after the catch blocks.
                final Throwable throwableCause = ex.getRuntimeCause();
                if(throwableCause instanceof OAuthInvalidOrExpiredTokenException) {
                    RELMConfig frontSideConfig = RELMConfig.getInstance();
                    
                    OAuthConsumerProperties oauthConsumer = frontSideConfig.getOAuthConsumerProperties();
                    OAuthProviderProperties oauthProvider = frontSideConfig.getOAuthProviderProperties();
                    
                    boolean shouldRedirect = shouldRedirect(request, frontSideConfig);
                    OAuthHelper.updateResponseForAuthentication(oauthConsumer, oauthProvider, request, response, null, shouldRedirect);
                }
                else {
                    response.setStatusCode(ex.getStatusCode());
                    internalError = ex;
                }
                
            }
            catch (RuntimeOAuthException ex) {
                RELMConfig frontSideConfig = RELMConfig.getInstance();
                OAuthConsumerProperties oauthConsumer = frontSideConfig.getOAuthConsumerProperties();
                OAuthProviderProperties oauthProvider = frontSideConfig.getOAuthProviderProperties();     
                boolean shouldRedirect = shouldRedirect(request, frontSideConfig);
                OAuthHelper.updateResponseForAuthentication(oauthConsumer, oauthProvider, request, response, null, shouldRedirect);
            }            
            catch(MessageBoxException ex) {
                // A MessageBoxException already carries user-facing text and is sent as is. The
                // return skips the internalError step, and cleanUp still runs in finally.
                sendJsonError(request, response, ex);
                return;
            }            
            catch(Throwable t) {
    
                // Everything else, Errors included, becomes a JSON error, and AssertionError stack
                // traces also go to standard error. UnsupportedOperationException keeps its own
                // message after a fixed prefix; other throwables get the generic internal-error
                // text.
                if(t instanceof AssertionError) {
                    t.printStackTrace();
                }
                
                MessageBoxException mbe;
                if(t instanceof UnsupportedOperationException) {
                    mbe = new MessageBoxException(MessageBoxException.Type.ERROR, new StringBuilder("This operation is not supported yet. ") //$NON-NLS-1$
                        .append(t.getMessage()).toString(), t);
                }
                else {
                    mbe = new MessageBoxException(MessageBoxException.Type.ERROR, Messages.getClientString("RmpsFrontService.InternalError"), t) //$NON-NLS-1$
                        .setUserAction(Messages.getClientString("RmpsFrontService.InternalError$useraction")); //$NON-NLS-1$
                }
                sendJsonError(request, response, mbe);
                return;
            }
    
            // Reached for a hook that set a status of 400 or more itself, or for an
            // RmpsRuntimeException without an OAuth cause. Both are wrapped in the generic
            // internal-error message.
            if(internalError != null) {
                sendJsonError(request, response, new MessageBoxException(MessageBoxException.Type.ERROR, Messages.getClientString("RmpsFrontService.InternalError"), internalError) //$NON-NLS-1$
                    .setUserAction(Messages.getClientString("RmpsFrontService.InternalError$useraction"))); //$NON-NLS-1$
            }
        }
        finally {
            // Runs on every path, including the early returns, so thread contexts and
            // request-local objects do not outlive the request.
            cleanUp(request);
            if(log.isTraceEnabled()) {
                log.trace(new StringBuilder(method.toString()).append(' ').append(request.getRequestLine().getUri())
                    .append(" COMPLETED ").append(System.currentTimeMillis() - nowMs).append(" ms").toString());
            }
        }
        
        // disable GZIP compression of this response
        response.setHeader("X-Jfs-AppContainerServlet-DisableGzip", Boolean.TRUE.toString());
    }
    
    /**
     * Writes a MessageBoxException as the response; User-Agents starting with LQE get plain text.
     * Otherwise the toJson body gains a stackTrace field when one exists, and the message is
     * logged at the level matching the exception type. Each extra response header from the
     * exception is both added to the JSON and set on the response. The status comes from the
     * exception.
     */
    private static void sendJsonError(HttpRequest httpRequest, HttpResponse httpResponse, MessageBoxException ex) throws IOException {
        
        Header header = httpRequest.getFirstHeader("User-Agent"); //$NON-NLS-1$
        if(header != null && header.getValue().startsWith("LQE")) { //$NON-NLS-1$
            sendPlainTextError(httpRequest, httpResponse, ex);
            return;
        }
        
        if(log.isTraceEnabled()) {
            log.trace("Sending exception as JSON: ", ex);  //$NON-NLS-1$
        }
        
        JSONObject json = ex.toJson();

        String sstString = MessageHelper.getStackTraceAsString(ex);
        if(sstString != null) {
            json.put("stackTrace", sstString); //$NON-NLS-1$
        }
        
        // The logged text includes the stack trace only when debug logging is on or the cause is a
        // RuntimeException; the JSON body keeps it either way.
        if(!log.isDebugEnabled() && !(ex.getCause() instanceof RuntimeException))
            sstString = null;
        
        String message = MessageHelper.formatForLog(ex.getSummary(), ex.getExplanation(), ex.getUserAction(), sstString);
        
        log.log(loggingLevelFor(ex), message);
        for (Map.Entry<String, String> header2 : ex.getResponseHeaders().entrySet()) {
            json.put(header2.getKey(), header2.getValue());
            httpResponse.addHeader(header2.getKey(), header2.getValue());
        }
        // If the entity cannot be built, the failure is only logged and the status below is still
        // set.
        try {
            httpResponse.setEntity(JSONEntity.createJSONEntity(json));
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        httpResponse.setStatusCode(ex.getStatusCode());
    }
    
    /**
     * Body layout: the summary; then a blank line and the explanation, if present; then a blank
     * line, the user action and a newline, if present. Example: summary S and action A with no
     * explanation give S, two newlines, A, newline.
     */
    private static void sendPlainTextError(HttpRequest httpRequest, HttpResponse httpResponse, MessageBoxException ex) throws IOException {
        StringBuilder message = new StringBuilder();

        message.append(ex.getSummary());
        if (ex.getExplanation() != null) {
            message.append("\n").append("\n").append(ex.getExplanation());
        }
        if (ex.getUserAction() != null) {
            message.append("\n").append("\n").append(ex.getUserAction()).append("\n");
        }
        httpResponse.setStatusCode(ex.getStatusCode());
        httpResponse.setHeader("Content-Type", "text/plain");
        httpResponse.setEntity(new StringEntity(message.toString(), "UTF-8"));
    }
    
    /**
     * Maps the message type to a log4j level. A type not listed trips the assertion when
     * assertions are enabled and otherwise logs as ERROR.
     */
    private static Level loggingLevelFor(MessageBoxException ex) {
        switch(ex.getType()) {
            case WARNING :
                return Level.WARN;
            case ERROR :
                return Level.ERROR;
            case INFO :
                return Level.INFO;
        }
        assert false : new StringBuilder("Unhandled message level: ").append(ex.getType()).toString();//$NON-NLS-1$
        return Level.ERROR;
    }
    
    /**
     * Undoes per-request state: thread-bound locale and security data, the path-info parameter,
     * and this request's entry in requestLocalObjects. A subclass override that skips super leaves
     * this state in place.
     */
    protected void cleanUp(HttpRequest request) {
        LocaleContext.clear();
        SecurityContext.clear();
        
        // isRegisteredOperation reads this parameter for its messages, so it only sees the path
        // when called before cleanUp.
        request.getParams().removeParameter("com.ibm.team.jfs.request.path.info");
        
        synchronized(requestLocalObjects) {
            requestLocalObjects.remove(request);
        }
    }
    
    /**
     * Returns null both when nothing was stored under key and when nothing at all was stored for
     * this request.
     */
    protected Object getRequestLocalObject(HttpRequest request, String key) {
        synchronized(requestLocalObjects) {
            Map<String,Object> objectMap = requestLocalObjects.get(request);
            if(objectMap == null) {
                return null;
            }
            return objectMap.get(key);
        }
    }
    
    /**
     * The inner map is created on first use for a request, and a second put under the same key
     * replaces the value. The entry lasts until cleanUp for that request.
     */
    protected void setRequestLocalObject(HttpRequest request, String key, Object value) {
        synchronized(requestLocalObjects) {
            Map<String,Object> objectMap = requestLocalObjects.get(request);
            if(objectMap == null) {
                objectMap = new HashMap<String, Object>();
                requestLocalObjects.put(request, objectMap);
            }
            objectMap.put(key, value);
        }
    }
    
    /**
     * doGet, doPost, doPut and doDelete may be overridden, while doHead, doOptions, doOther and
     * doTrace are final; all of them route through rmpsService.
     */
    @Override
    public void doDelete(HttpRequest request, HttpResponse response) throws IOException {
        rmpsService(ServiceMethod.DELETE, request, response);
    }
    
    /**
     * Default hook: answers 405 through methodNotAllowed, as every other default rmps hook below
     * does.
     */
    protected void rmpsDelete(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
        methodNotAllowed(request);
    }

    @Override
    public void doGet(HttpRequest request, HttpResponse response) throws IOException {
        rmpsService(ServiceMethod.GET, request, response);
    }

    protected void rmpsGet(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
        methodNotAllowed(request);
    }
    
    @Override
    public final void doHead(HttpRequest request, HttpResponse response) throws IOException {
        rmpsService(ServiceMethod.HEAD, request, response);
    }
    
    protected void rmpsHead(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
        methodNotAllowed(request);
    }
    
    @Override
    public final void doOptions(HttpRequest request, HttpResponse response) throws IOException {
        rmpsService(ServiceMethod.OPTIONS, request, response);
    }

    protected void rmpsOptions(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
        methodNotAllowed(request);
    }
    
    @Override
    public void doPost(HttpRequest request, HttpResponse response) throws IOException {
        rmpsService(ServiceMethod.POST, request, response);
    }

    protected void rmpsPost(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
        methodNotAllowed(request);
    }

    @Override
    public void doPut(HttpRequest request, HttpResponse response) throws IOException {
        rmpsService(ServiceMethod.PUT, request, response);
    }
    
    protected void rmpsPut(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
        methodNotAllowed(request);
    }
    
    @Override
    public final void doOther(String method, HttpRequest request, HttpResponse response) throws IOException {
        rmpsService(ServiceMethod.OTHER, request, response);
    }
    
    protected void rmpsOther(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
        methodNotAllowed(request);
    }
    
    @Override
    public final void doTrace(HttpRequest request, HttpResponse response) throws IOException {
        rmpsService(ServiceMethod.TRACE, request, response);
    }
    
    protected void rmpsTrace(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
        methodNotAllowed(request);
    }

    /**
     * Always throws 405 with the verb and the application-relative path; e.g. DELETE on
     * /app/projects/7 gives DELETE not supported on projects/7. rmpsService turns it into an error
     * response.
     */
    private static void methodNotAllowed(HttpRequest request) throws RmpsRuntimeException {
        String message = new StringBuilder().append(request.getRequestLine().getMethod())
                .append(" not supported on ").append(getApplicationRelativeRequestPath(request)).toString(); //$NON-NLS-1$
        throw new RmpsRuntimeException(405, message);
    }
    
    /**
     * @param request in to be analyzed
     * @return true if request contains the HTTP header OSLC-Core-Version
     */
    protected static final boolean isOslcRequest(HttpRequest request) {
        // Presence of the header is enough; its value is not checked.
        Header osclVersionHeader = request.getFirstHeader("OSLC-Core-Version"); //$NON-NLS-1$
        if (osclVersionHeader != null)
            return true;
        return false;
    }
    
    /**
     * @param request in to be analyzed
     * @return true if request did NOT originate from Jazz AJAX sender
     */
    protected static final boolean isNakedRequest(HttpRequest request) {
        // Only the exact value XMLHttpRequest marks an AJAX call; a missing header or any other
        // value counts as naked.
        boolean nakedBrowserRequest = true;
        Header jafRequestedHeader = request.getFirstHeader("X-Requested-With"); //$NON-NLS-1$
        if(jafRequestedHeader != null && "XMLHttpRequest".equals(jafRequestedHeader.getValue())) { //$NON-NLS-1$
            nakedBrowserRequest = false;
        }
        return nakedBrowserRequest;
    }
    
    protected static final String getStringForRequest(HttpRequest request) {
        // The body is read through a JFS client built for this request, and only when that client
        // holds an access token; otherwise the empty string is returned without reading.
        IBasicJfsClient jfsClient = JfsBasicClient.create(request);
        if(jfsClient.hasAccessToken()) {
            return jfsClient.getRequestAsString();
        }
        return ""; //$NON-NLS-1$
    }
    
    public static final Map<String,String[]> extractRequestParameters(HttpRequest request) {
        @SuppressWarnings("unchecked")
        Map<String,String[]> requestParameters = (Map<String,String[]>)request.getParams().getParameter("com.ibm.team.jfs.request.parameter.map");
        // Never returns null: without the JFS parameter map, an empty immutable map is returned
        // and lookups on it find nothing.
        if(requestParameters == null) {
            requestParameters = Collections.emptyMap();
        }
        return requestParameters;
    }
    
    /**
     * Reads UTF-8 text line by line, joins the lines with a newline and trims the result. CRLF
     * endings thus become LF and outer whitespace disappears; e.g. a leading space, a, CRLF, b,
     * CRLF gives a, LF, b. The input stream is closed even when reading fails.
     */
    protected static final String isToString(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8")); //$NON-NLS-1$
        StringBuilder sb = new StringBuilder();
        String line = null;

        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } finally {
            inputStream.close();
        }

        return sb.toString().trim();
    }
    
    /**
     * Copies the stream in 1024-byte chunks until read returns -1; unlike isToString, it leaves
     * the stream open.
     */
    protected static final byte[] isToByteArray(InputStream inputStream) throws IOException {
        byte[] buf = new byte[1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
        
        while(true) {
            int i = inputStream.read(buf, 0, buf.length);
            if(i < 0) {
                break;
            }
            out.write(buf, 0, i);
        }
        
        return out.toByteArray();
    }
    
    /**
     * Drops the first path segment and any leading and trailing slashes. Example: for /app/a/b/,
     * start skips to 1, end backs past the trailing slash to index 7, the next slash is found at
     * 4, and a/b is returned. /app, /app/ and / all give the empty string.
     */
    private static String getApplicationRelativeRequestPath(HttpRequest request) {
        String requestURI = request.getRequestLine().getUri();
        // Only the path part of the URI is used, so a scheme, host or query string does not affect
        // the result.
        String path = URI.create(requestURI).getPath();
        int start = 0;
        int end = path.length();
        
        while(true) {
            
            if(start == end) {
                return ""; //$NON-NLS-1$
            }
            
            if(path.charAt(start) == '/') {
                ++start;
            }
            else {
                --end;
                while(path.charAt(end) == '/') {
                    --end;
                }
                break;
            }
        }
        
        // indexOf gives -1 when there is no further slash, which makes start 0 and leads to the
        // empty result.
        start = path.indexOf('/', start) + 1;
        if(start > 0 && start <= end) {
            return path.substring(start, end + 1);
        }
        return ""; //$NON-NLS-1$
    }
    
    /**
     * Splits the relative path on every slash; the first loop counts slashes, so n slashes give
     * n+1 segments. Example: projects/7/items gives projects, 7, items. An empty path gives one
     * empty segment, and a doubled slash yields an empty segment between its neighbours.
     */
    protected static final String[] getServiceSegments(HttpRequest request) {
        String servicePath = getApplicationRelativeRequestPath(request);
        
        int i = 1;
        int t = 0;
        while((t = servicePath.indexOf('/', t) + 1) > 0) {
            ++i;
        }
        
        String[] segments = new String[i];

        i = 0;
        t = 0;
        while(true) {
            int e = servicePath.indexOf('/', t);
            if(e < 0) {
                break;
            }
            segments[i] = servicePath.substring(t, e);
            ++i;
            t = e + 1;
        }
        
        // The text after the last slash, or the whole path if there is none, is the last segment.
        segments[i] = servicePath.substring(t);
        
        return segments;
    }
    
    protected static final String getLastServiceSegment(HttpRequest request) {
        String[] segments = getServiceSegments(request);
        
        // getServiceSegments always returns at least one element, so for an empty path this gives
        // the empty segment.
        return segments.length > 0 ? segments[segments.length - 1] : ""; //$NON-NLS-1$
        
    }
        
    /**
     * Returns the first value of a possibly multi-valued parameter, or null when the parameter is
     * absent; e.g. id=3&id=5 gives 3.
     */
    public static final String getFirstParameter(HttpRequest request, String parameterName) {
        Map<String,String[]> requestParameters = extractRequestParameters(request);
        String value = null;
        if(requestParameters.containsKey(parameterName)) {
            value = requestParameters.get(parameterName)[0];
        }
        return value;
    }
    
    public static final String getOptionalParameter(HttpRequest request, String parameterName) {
        return getFirstParameter(request, parameterName);
    }
    
    public static final String getRequiredParameter(HttpRequest request, String parameterName) {
        final String first = getFirstParameter(request, parameterName);
        if(first != null) {
            return first;
        }
        // A missing parameter raises a MessageBoxException, which rmpsService sends back as a JSON
        // error.
        throw new MessageBoxException(MessageBoxException.Type.ERROR, Messages.getClientString("RmpsFrontService.MissingRequiredParamX", parameterName)); //$NON-NLS-1$
    }
    
    /**
     * Marks method as allowed at the node reached by following segments from the root, creating
     * nodes as needed; registering the same path again merges the method sets. Segments after **
     * are dropped. Example: GET and POST both registered for files and ** end up on one node.
     */
    protected final void registerRmpsService(Method method, String... segments) {
        
        MapNode node = this.serviceMap;
        
        for(String segment : segments) {
            Map<String,MapNode> map = node.recursiveMap;
            
            node = map.get(segment);
            if(node == null) {
                node = new MapNode();
                map.put(segment, node);
            }
            
            // a wildcard with recursion is always the last node - it makes no sense to add child nodes
            // If a more specific node is requested, it has a different hash anyway, so we wouldn't find
            // the wildcard respective to the proper path anyway
            if("**".equals(segment)) { //$NON-NLS-1$
                break;
            }
        }
        
        node.methods.add(method);
    }
    
    protected void isRegisteredOperation(HttpRequest request) {
        
        String servicePath = (String)request.getParams().getParameter("com.ibm.team.jfs.request.path.info");
        
        String methodSring = request.getRequestLine().getMethod();
        // The lookup ignores case, so get matches GET; OPTIONS, TRACE and unknown verbs give null
        // and thus 405.
        Method httpMethod = Method.fromString(methodSring);
        
        if(httpMethod == null) {
            throw new RmpsRuntimeException(405, new StringBuilder("The method ") //$NON-NLS-1$
                .append(methodSring)
                .append(" is not allowed for service ").append(servicePath).toString());  //$NON-NLS-1$
        }
        
        MapNode node = this.serviceMap;
        for(String segment : getServiceSegments(request)) {
            
            MapNode child = node.recursiveMap.get(segment);
            
            if(child == null) {
                
                // A literal child wins over *, and * wins over **; a ** child ends the walk, so
                // later segments are never looked at.
                child = node.recursiveMap.get("*"); //$NON-NLS-1$
                
                if(child == null) {
                    child = node.recursiveMap.get("**"); //$NON-NLS-1$
                    
                    if(child != null) {
                        node = child;
                        break;
                    }
                }
                else {
                    node = child;
                    continue;
                }
            }
            else {
                node = child;
                continue;
            }
            
            // only reached if we had neither * nor ** as child
            throw new RmpsRuntimeException(403, IConstants.RMPS_ERROR_CODES.UNKNOWN_SERVICE, new StringBuilder(EXCEPTION_NO_REST_SERVICE_HANDLER).append(servicePath).toString());  
        }
        
        if(!node.methods.contains(httpMethod)) {
            
            if(node.methods.isEmpty()) {
                throw new RmpsRuntimeException(403, new StringBuilder(EXCEPTION_NO_REST_SERVICE_HANDLER) //$NON-NLS-1$
                    .append(servicePath).toString());
            }
            
            else {
                throw new RmpsRuntimeException(405, new StringBuilder("The method ") //$NON-NLS-1$
                    .append(methodSring)
                    .append(" is not allowed for service ").append(servicePath).toString());  //$NON-NLS-1$
            }
        }
    }
    
    /**
     * Lets a call through when it carries an X-ibm-rmps-internal header of any value, or when it
     * has no Referer and its User-Agent is exactly JazzHttpClient or contains Jakarta. Anything
     * else, including any request with a Referer but without the internal header, gets 403 with
     * INTERNAL_CALL_VIOLATION.
     */
    public static final void checkForInternalRestCall(HttpRequest request) {
        
        // requests explicitly marked as internal
        if(request.getFirstHeader("X-ibm-rmps-internal") != null) {
            return;
        }
        
        if(request.getFirstHeader("Referer") == null) { //$NON-NLS-1$
            Header userAgent = request.getFirstHeader("User-Agent"); //$NON-NLS-1$
            if(userAgent != null && "JazzHttpClient".equals(userAgent.getValue())) {
                return;
            }
            if(userAgent != null && userAgent.getValue().contains("Jakarta")) //$NON-NLS-1$
            	// requests from a Jakarta HTTP client are treated as internal calls
                return;
        }
        
        throw new RmpsRuntimeException(403, IConstants.RMPS_ERROR_CODES.INTERNAL_CALL_VIOLATION, new StringBuilder("The request ") //$NON-NLS-1$
            .append(request.getRequestLine().getUri()).append(" is product internal").toString());  //$NON-NLS-1$
    }

    protected static final void checkForJfsAdminUser(HttpRequest request) {
        // Both admin checks delegate to assertRole with a fixed role name.
        assertRole(request, "JazzAdmins"); //$NON-NLS-1$
    }
    
    protected static final void checkForJfsProjectAdminUser(HttpRequest request) {
        assertRole(request, "JazzProjectAdmins"); //$NON-NLS-1$
    }
    
    /**
     * This method performs security checks using the Jazz role assertion mechanism.
     * 
     * @param request given request
     * @param role the role 
     * @throws ActionNotAllowedException if current request does not have the given 
     * role or the role could not be checked
     */
    public static final void assertRole(HttpRequest request, String role) {
        IBasicJfsClient jfsClient = JfsBasicClient.create(request);
        // The role is checked by a GET to the role-asserting service under the configured public
        // root URL; a normal return means the role is held.
        String uri = jfsClient.getRmpsConfig().getPublicRootUrl()
            + "/service/com.ibm.team.repository.service.internal.IRoleAssertingService/assertRole?roleName="
            + role;
        JfsGetRequest checkAdminUser = new JfsGetRequest(uri, "*");
        JfsResponse jfsResponse = null;
        try {
            jfsResponse = jfsClient.execute(checkAdminUser);
        }
        catch (RmpsRuntimeException e) {
            // Both branches throw ActionNotAllowedException with the same message; the 500 branch
            // also logs the cause at debug level.
            if (e.getStatusCode() == 500) {
                // a 500 status means the role assertion failed
                ActionNotAllowedException notAllowedException = 
                        new ActionNotAllowedException(MessageBoxException.Type.ERROR, Messages.getClientString("RmpsFrontService.ActionNotAllowed", role), e); //$NON-NLS-1$ //$NON-NLS-2$
                log.debug(e);
                throw (notAllowedException);
            }
            throw new ActionNotAllowedException(MessageBoxException.Type.ERROR, Messages.getClientString("RmpsFrontService.ActionNotAllowed", role), e); //$NON-NLS-1$
        }
        catch(JfsException e) {
            //unexpected error. Let's be conservative and stop the user from doing more
            ActionNotAllowedException notAllowedException = 
                    new ActionNotAllowedException(MessageBoxException.Type.ERROR, 
                            Messages.getClientString("RmpsFrontService.ActionNotAllowed", role), e); //$NON-NLS-1$ //$NON-NLS-2$
            log.debug(e);
            throw (notAllowedException);
        }
        finally {
            // jfsResponse is still null when execute threw, and releaseResponse is called in that
            // case too.
            jfsClient.releaseResponse(jfsResponse);
        }
    }
    
    @Deprecated
    public static final String checkAcceptHeader(HttpRequest request, String alwaysAccept, String[]...otherAcceptable) {
        // Delegates with systemHttp set to true.
        return checkAcceptHeader(true, request, alwaysAccept, otherAcceptable);
    }
    
    @Deprecated
    protected static final String checkAcceptHeader(boolean systemHttp, HttpRequest request, String alwaysAccept, String[]...otherAcceptable) {
        
        if(otherAcceptable == null || otherAcceptable.length == 0) {
            return alwaysAccept;
        }
        
        Header acceptHeader = request.getFirstHeader("Accept"); //$NON-NLS-1$
        
        if(acceptHeader == null) {
            return alwaysAccept;
        }
        
        for(HeaderElement acceptHeaderElement : acceptHeader.getElements()) {
            String acceptType = acceptHeaderElement.getName().trim();
            if(acceptType.equals("*/*")) { //$NON-NLS-1$
                return otherAcceptable[0][0];
            }
            
            for(String[] acceptedContentTypeGroup : otherAcceptable) {
                for(String acceptContentType : acceptedContentTypeGroup) {
                    if(acceptType.startsWith(acceptContentType)) {
                        return acceptedContentTypeGroup[0];
                    }
                }
            }
        }
        
        throw new RmpsRuntimeException(406, "Invalid accept header: " + acceptHeader.getValue()); //$NON-NLS-1$
    }
    
    /**
     * Reads the body by Content-Type with parameters after the semicolon dropped, so
     * application/rdf+xml; charset=UTF-8 is read as RDF/XML, and a missing header also means
     * RDF/XML. Types are compared exactly against RDF/XML, application/ntriples and
     * application/rdf+json; others give 406. Read failures become RmpsRuntimeException.
     */
    protected static final Model parseJenaModelRequest(IBasicJfsClient jfsClient, HttpEntityEnclosingRequest request) {
    
        String contentType = "application/rdf+xml";//$NON-NLS-1$
        
        Header contentTypeHeader = request.getFirstHeader("Content-Type"); //$NON-NLS-1$
        if(contentTypeHeader != null) {
            contentType = contentTypeHeader.getValue();
            int indexOfSemiColon = contentType.indexOf(';');
            if(indexOfSemiColon >= 0) {
                contentType = contentType.substring(0, indexOfSemiColon);
            }
        }
        
        try {
        
            if("application/rdf+xml".equals(contentType)) { //$NON-NLS-1$
                Model model = ModelFactory.createDefaultModel();
                model.read(request.getEntity().getContent(), null, "RDF/XML");
                return model;
            }
            
            if("application/ntriples".equals(contentType)) { //$NON-NLS-1$
                Model model = ModelFactory.createDefaultModel();
                model.read(request.getEntity().getContent(), null, "N-TRIPLE");
                return model;
            }
            
            if("application/rdf+json".equals(contentType)) { //$NON-NLS-1$
                JsonRdfParser jsonParser = new JsonRdfParser();
                // The JSON form is decoded as UTF-8 whatever charset the header named.
                Reader reader = new InputStreamReader(request.getEntity().getContent(), "UTF-8"); //$NON-NLS-1$
                return jsonParser.parse(JSONObject.parse(reader));
            }
            
        } catch (IllegalStateException e) {
            throw new RmpsRuntimeException(e);
        } catch (IOException e) {
            throw new RmpsRuntimeException(e);
        }
        
        throw new RmpsRuntimeException(406, "Unacceptable content-type: " + contentType); //$NON-NLS-1$
    }
    
    public static final void produceJenaModelResponse(HttpRequest request, HttpResponse response, Model model) {
        produceJenaModelResponse(request, response, model, true);
    }
    
    /**
     * Serializes the model in the negotiated format and sets it as a UTF-8 entity, with
     * Content-Type, Content-Length and a Last-Modified of the current time. A null model is
     * written as an empty one. simpleXml chooses plain RDF/XML over the abbreviated RDF/XML-ABBREV
     * form.
     */
    public static final void produceJenaModelResponse(HttpRequest request, HttpResponse response, Model model, boolean simpleXml) {

        String responseType = checkAcceptHeader(request, "application/rdf+xml", //$NON-NLS-1$
                new String[] {"application/rdf+xml", "application/xml", "*/*"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new String[] {"application/rdf+json", "application/json", "text/rdf+json", "text/json"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                new String[] {"application/ntriples"}  //$NON-NLS-1$
                );
        
        String result;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (model == null) {
            model = ModelFactory.createDefaultModel();
        }
        
        try {
            if ("application/ntriples".equals(responseType)) { //$NON-NLS-1$
                model.write(baos, "N-TRIPLE");
                result = new String(baos.toByteArray(), "UTF-8");
            }
            else if("application/rdf+json".equals(responseType)) { //$NON-NLS-1$
                JsonRdfEmitter jsonEmitter = new JsonRdfEmitter();
                StringBuilder sb = new StringBuilder();
                jsonEmitter.write(model, sb);
                result = sb.toString();
            } else {
                RDFWriter writer;
                if (simpleXml) {
                    writer = model.getWriter("RDF/XML");
                } else {
                    writer = model.getWriter("RDF/XML-ABBREV");
                }
                // Per Jena's writer properties, allowBadURIs lets URIs that fail validation be
                // written, an empty relativeURIs keeps all URIs absolute, and tab 0 turns off
                // indentation.
                writer.setProperty("showXMLDeclaration",Boolean.TRUE.toString());
                writer.setProperty("allowBadURIs",Boolean.TRUE.toString());
                writer.setProperty("relativeURIs","");
                writer.setProperty("tab","0");
                writer.write(model, baos, null);
                result = new String(baos.toByteArray(), "UTF-8");
            }
        } catch (IOException e) {
            throw new RmpsRuntimeException(e);
        }
        
        try {
            // The entity is built as text/plain and then relabelled with the negotiated type, both
            // on the entity and as a response header.
            StringEntity stringEntity = new StringEntity(result, "text/plain", "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
            stringEntity.setContentEncoding("UTF-8"); //$NON-NLS-1$
            stringEntity.setContentType(responseType);
            response.addHeader("Content-Type",responseType);
            
            response.setEntity(stringEntity);
            
            // Content-Length is the byte length of the UTF-8 entity, which can exceed the string's
            // character count.
            response.setHeader("Content-Length", String.valueOf(stringEntity.getContentLength()));
            response.setHeader("Last-Modified", DateTimeUtils.rfc1123Date(new Date()));
        } catch (UnsupportedEncodingException e) {
            throw new RmpsRuntimeException(e);
        }
    }
    
    /**
     * One node of the registration tree: children keyed by path segment, including the literal
     * keys * and **, and the verbs allowed when a request path ends at this node.
     */
    private static final class MapNode {
        final Map<String,MapNode> recursiveMap;
        final Set<Method> methods;
        
        MapNode() {
            super();
            recursiveMap = new HashMap<String,MapNode>();
            methods = new HashSet<Method>();
        }
    }
    
    /**
     * Verbs that can be registered and checked; OPTIONS and TRACE are absent, so
     * isRegisteredOperation answers those with 405.
     */
    public static enum Method {PUT, DELETE, POST, GET, HEAD;
        
        private static final Map<String,Method> valuesByName;
        
        static {
            
            // In all of these GET and get might be requested, so we simply make the map case insensitive
            valuesByName = new TreeMap<String,Method>(String.CASE_INSENSITIVE_ORDER);
            for(Method m : Method.values()) {
                valuesByName.put(m.name(), m);
            }
        }
        
        public static Method fromString(String name) {
            // Returns null for any name outside the five constants, in any letter case.
            return valuesByName.get(name);
        }
    }
    
    /**
     * Dispatch keys for rmpsService, one per do method, with OTHER covering non-standard verbs.
     */
    protected enum ServiceMethod {DELETE, GET, PUT, POST, HEAD, OPTIONS, OTHER, TRACE}
}
