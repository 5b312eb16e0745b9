package com.ibm.relm.frontservice;

import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.nls.Messages;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.xml.binding.BindingFactory;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IJfsProjectArea;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IUserEntry;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.process.internal.ActionReportsBinding;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Queries the back-end Process Security Service for the actions 
 * the current user may perform.
 */
public class ProcessSecurityData {
    /**
     * The context of the RELM project, which must currently be passed up as a header
     */
    public static final String PROJECT_ID_HEADER = "X-jazz-project-id";
    private static final String CT_APPLICATION_XML = "application/xml";
    private static final Logger log = Logger.getLogger(ProcessSecurityData.class);
    
    /**
     * The RELM operations provided for interpretation
     */
    public static class Operations {
        // A view is a tree of READ-ONLY artifacts
        public static final String VIEWS = 
                "com.ibm.relm.process.operations.view";
        // A query is a tree of DYNAMIC artifacts
        public static final String QUERIES = 
                "com.ibm.relm.process.operations.query";
        // A product is a project fed by queries (and invalidated from them)
        public static final String PRODUCTS = 
                "com.ibm.relm.process.operations.product";
        // An artifact element is the WYSIWYG content of an artifact
        public static final String ARTIFACTELEMENTS = 
                "com.ibm.relm.process.operations.ae";
    }

    /**
     * The RELM actions to test for 
     */
    public static class Actions {
        // Any object-creation operation
        public static final String CREATE = 
                "create";
        // Any object-removal operation
        public static final String DELETE = 
                "delete";
        // Any object operation that changes an artifact element
        public static final String MODIFY = 
                "modify";
        // Any view operation that changes filter criteria
        public static final String CHANGE_PARAMETERS = 
                "changeParameters";
        // Any object operation that reads an artifact element
        public static final String VIEW = 
                "view";
        // A specific object operation that adds an attribute to an artifact
        public static final String ADD_PROPERTY = 
                "addProperty";
        // A specific object operation that deletes an attribute to an artifact
        public static final String DELETE_PROPERTY = 
                "deleteProperty";
        // A specific object operation turns a view into a new product
        public static final String BRANCH = 
                "branch";
        // A specific object operation that redacts an artifact element
        public static final String REDACT = 
                "redact";
        // A specific object operation that creates a snapshot
        public static final String CREATE_SNAPSHOT = 
                "createSnapshot";
        
        // Permitted actions on fetched views
        public static final Set<String> VIEW_ACTIONS =
                New.hashSet(CREATE, DELETE, MODIFY, 
                        CHANGE_PARAMETERS);

        // Permitted actions on fetched queries
        public static final Set<String> QUERY_ACTIONS =
                New.hashSet(CREATE, DELETE, MODIFY, 
                        CHANGE_PARAMETERS);

        // Permitted actions on artifact elements
        public static final Set<String> AE_ACTIONS =
                New.hashSet(MODIFY);
        
        // Permitted actions on fetched products
        public static final Set<String> PRODUCT_ACTIONS =
                New.hashSet(MODIFY, ADD_PROPERTY, 
                        DELETE_PROPERTY, BRANCH, 
                        CREATE_SNAPSHOT, REDACT);
        
    }

    /**
     * Maps each operation to the actions it supports
     */
    protected static final Map<String,Set<String>> operationsToActions = 
            new HashMap<String,Set<String>>();

    static {
        // Define maps of the form { operation -> permitted actions }
        // to define operation, action pairs to be tested 
        // by the interface
        operationsToActions.put(Operations.VIEWS, Actions.VIEW_ACTIONS);
        operationsToActions.put(Operations.QUERIES, Actions.QUERY_ACTIONS);
        // ARTIFACTELEMENTS is checked through requireArtifactElementAction but is not in
        // PermissionsService.ALL_OPERATIONS, so its actions are never reported to the client.
        operationsToActions.put(Operations.ARTIFACTELEMENTS, Actions.AE_ACTIONS);
        operationsToActions.put(Operations.PRODUCTS, Actions.PRODUCT_ACTIONS);
    }
    
    /**
     * The current HTTPRequest from the client. 
     * Provides the user context, and the RELM project context
     */
    final HttpRequest request;

    /**
     * Simple name of the current user.
     */
    private String user;
    /**
     * While null, getProjectContext takes the project id from the request header instead.
     */
    private String projectId = null;
    
    /**
     * Creates the security data for the user of the given request.
     * @param request the current client request
     */
    public ProcessSecurityData(HttpRequest request) {
        this.request = request;
        // The user is looked up once, here; an id of "abc" and a name of "Abc Def" give the
        // display string "abc (Abc Def)".
        IBasicJfsClient jfsClient = getJfsClient(request);
        IUserEntry userEntry = jfsClient.getCurrentUserEntry();
        
        this.user = userEntry.getUserId() + " ("+userEntry.getUserName()+')';
    }
    
    /**
     * Leaves request and user null; getProjectContext reads the request whenever no project id was
     * set, so callers of this constructor should set one first.
     */
    protected ProcessSecurityData() {
    	request = null;
    }

    private IBasicJfsClient getJfsClient(HttpRequest request) {
        return JfsBasicClient.create(request);
    }
    
    /**
     * Information text (presentation only) of the current user
     * @return
     */
    public String getUserDisplayName() {
        return user;
    }
    
    /**
     * Test whether a specific action is allowed in the context of 
     * a specific operation, for the user context of this data.
     * 
     * @param operation
     * @param action
     * @return true if the action is allowed within the operation
     * @throws IllegalArgumentException if operation is not recognized
     */
    public boolean isAllowedAction(String operation, String action) {
        // The CSRF check runs before any report is requested from the back end.
        preventCSRF();
        // Only checked when assertions are enabled; otherwise an unknown action just returns false
        // and an unknown operation throws IllegalArgumentException.
        assert validOperationAndAction(operation, action) : 
            "operation=" + operation +
            ", action=" + action;
        // Every call sends a new request to the security service; nothing is cached between calls.
        Set<String> allowedActions = getAllowedActions(operation);
        return allowedActions.contains(action);
    }
    
    /**
     * Test for a valid operation and action pair
     * (for assert)
     * @param operation
     * @param action
     * @return
     */
    private static boolean validOperationAndAction(String operation, String action) {
        // Must be a valid operation
        Set<String> actions = operationsToActions.get(operation);
        // And a valid actions within the operation
        if (actions != null && actions.contains(action)) return true;
        return false;
    }
    
    /**
     * Test whether an operation is recognized; every recognized 
     * operation is reported as allowed. Specific actions are 
     * checked separately with isAllowedAction.
     *    
     * @param operation the object (or operation being filtered by actions)
     * @return true if the operation is recognized
     * @throws IllegalArgumentException if operation is not recognized
     */
    public boolean isAllowedOperation(String operation) {
        preventCSRF();
        Set<String> availableActions = operationsToActions.get(operation);
        if (availableActions == null) {
            throw new IllegalArgumentException(
                    "isAllowedOperation: Invalid operation: " + operation);
        }
        // Never returns false: a recognized operation gives true and any other throws.
        return true;
    }
    
    public void preventCSRF() {
    	RmpsFrontService.preventCSRF(request);
    }
    
    /**
     * Return a set of actions that are available within the operation
     * (for which a report is avaialable, and for which permission is 
     * granted)
     * 
     * @param operation
     * @return Set<String> ( containing zero or more actions)
     * @throws IllegalArgumentException if operation is not recognized
     */
    public Set<String> getAllowedActions(String operation) {
        Set<String> availableActions = operationsToActions.get(operation);
        if (availableActions == null) {
            throw new IllegalArgumentException(
                    "getAllowedActions: Invalid operation: " + operation);
        }
        // Only the actions listed for the operation are asked about, so an action missing from
        // operationsToActions is never reported as allowed.
        ActionReportsBinding actionReports = getActionReports(operation, availableActions);
        
        if (actionReports == null) {
        	// An error has occurred, on this or other layers -- 
        	// returning an empty set guards against privilege elevation. 
        	log.debug(
                 "Action report to determine the user's allowed actions failed.");
            // This empty set is immutable, unlike the set returned on success, so callers must not
            // modify the result.
            return Collections.emptySet();
        }
        
        Set<String> allowedActions = new HashSet<String>();
        
        // Reports that are not marked allowed are dropped; an allowed report adds its action id
        // even if it was not requested.
        for (ActionReportsBinding.ActionReport report : actionReports.results()) {
            if (report.isAllowed()) {
                allowedActions.add(report.getActionId());
            }
        }

        log.debug("Allowed actions for user='"+user+
        		"' and operation='"+operation+"': "+allowedActions);
        
        return allowedActions;
    }
    
    /**
     * Require the specified action; throwing an ActionNotAllowedException if not available.
     * 
     * @param operation
     * @param action
     * @param customSummary A required summary to display if the action is not allowed, or null to use detault action-not-allowed message
     * @returns normally, if the action is allowed; throws an exception otherwise.
     */
    private void requireAction(String operation, String action, String customSummary) throws ActionNotAllowedException {
    	if (!isAllowedAction(operation, action)) {
            // A null customSummary falls back to the default message with the action name filled
            // in.
            String summary = customSummary != null ? customSummary : Messages.getClientString("ProcessSecurityData.ActionNotAllowed", action);
            throw new ActionNotAllowedException(MessageBoxException.Type.ERROR, summary)
                    .setExplanation(Messages.getClientString("ProcessSecurityData.ActionNotAllowed$explanation", action))
                    .setUserAction(Messages.getClientString("ProcessSecurityData.ActionNotAllowed$useraction"));
    	}
    }
    
    /**
     * Require the specified actions, but use the default error message if the requirement is not met.
     * @see requireAction(String, String, String)
     */
    public void requireProductAction(String action) throws MessageBoxException {
    	// ActionNotAllowedException is thrown here, which is a MessageBoxException.
    	requireAction(Operations.PRODUCTS, action, null);
    }
    
    /**
     * Require the specified actions, but use a custom error message if the requirement is not met.
     * @see requireAction(String, String, String)
     */
    public void requireProductAction(String action, String customSummary) throws MessageBoxException {
    	requireAction(Operations.PRODUCTS, action, customSummary);
    }

    /**
     * Require the specified actions, but use the default error message if the requirement is not met.
     * @see requireAction(String, String, String)
     */
    public void requireViewAction(String action) throws MessageBoxException {
    	requireAction(Operations.VIEWS, action, null);    	
    }

    /**
     * Require the specified actions, but use the default error message if the requirement is not met.
     * @see requireAction(String, String, String)
     */
    public void requireQueryAction(String action) throws MessageBoxException {
    	requireAction(Operations.QUERIES, action, null);    	
    }
    
    /**
     * Require the specified actions, but use the default error message if the requirement is not met.
     * @see requireAction(String, String, String)
     */
    public void requireArtifactElementAction(String action) throws MessageBoxException {
    	requireAction(Operations.ARTIFACTELEMENTS, action, null);    	
    }

    /**
     * Get the URI of the RELM project containing the client's target resource, 
     * necessary for the Security Service to access its database repository.
     * 
     * This implementation depends on having the RELM project context passed 
     * as a header, unless a project id was assigned with setProjectId.
     * 
     * @return a String containing the project area URI, maybe null
     * @throws MissingProjectIdException if the request did not contain the RELM project context
     */
    public String getProjectContext() {
        // The JFS client is created before the project id is resolved, even when the header turns
        // out to be missing.
        IBasicJfsClient jfsClient = getJfsClient(request);
        String id;

        // An id assigned through setProjectId always wins over the request header.
        if (projectId == null) {
            Header projectIdHeader = request.getFirstHeader(PROJECT_ID_HEADER);
            // A header with a null value counts as missing; an empty value is passed on unchanged.
            if (projectIdHeader == null || projectIdHeader.getValue() == null) {
                // The absence of this header is a client's logic error, which repeated attempts from the client will
                // never resolve.
                throw new MissingProjectIdException("Missing header in request: " + PROJECT_ID_HEADER);
            } else {
                id = projectIdHeader.getValue();
            }
        } else {
            id = projectId;
        }
    	// An unknown id yields null, which getActionReports treats as a failure, so the user gets
    	// no actions.
    	IJfsProjectArea projectArea = jfsClient.getJfsProjectArea(id);
        return projectArea == null ? null : projectArea.getProjectUri();
    }
    
    /**
     * Assigns a project id that is used instead of the project id header of the request.
     * @param id
     */
    public void setProjectId(String id) {
        // Passing null makes getProjectContext read the request header again.
        projectId = id;
    }
    
    /**
     * Build the URI for a GET request to the Process Security Service
     * 
     * @param operation
     * @param actions
     * @param context
     * @return
     */
    private String buildActionReportUrl(String operation, Set<String> actions, String context) {
        // With context C and actions create and delete, the result is the service URL plus
        // "/operations/com.ibm.relm.process.operations.view/report?context=C&action=create&action=delete";
        // the order of the action parameters follows set iteration and is unspecified.
        StringBuilder urlBuilder = new StringBuilder(RELMConfig.getInstance().getProcessSecurityServiceUrl());
        urlBuilder.append("/operations/");
        urlBuilder.append(RestServiceUtil.urlEncode(operation));
        urlBuilder.append("/report");
        urlBuilder.append("?context="); 
        urlBuilder.append(RestServiceUtil.urlEncode(context));
        for (String action : actions) {
            urlBuilder.append("&action=");
            urlBuilder.append(RestServiceUtil.urlEncode(action));
        }
        // URI.create throws IllegalArgumentException for text that is not valid URI syntax; it is
        // called outside the try below, so that exception reaches the caller.
        return URI.create(urlBuilder.toString()).toString();
    }
    
    /**
     * Execute a GET request to the Process Security Service
     * to fetch authorizations for this user context
     * 
     * @param operation
     * @param actions
     * @return A Binding containing the actions and allowed status, or null 
     *   if the request could not be executed correctly
     */
    private ActionReportsBinding getActionReports(String operation, Set<String> actions) {
        // A MissingProjectIdException from here is not caught in this method and reaches the
        // caller of getAllowedActions.
        String context = getProjectContext();
        if (context == null) {
        	log.debug("No context available to getActionReports");
        	return null;
        }
        ActionReportsBinding actionReports = null;
        HttpEntity entity = null;
        InputStream in = null;
        String reportUrl = buildActionReportUrl(operation, actions, context);
        log.debug("Action report URL: "+reportUrl);
        try {
            HttpGet get = new HttpGet(reportUrl);
            get.addHeader("Accept", CT_APPLICATION_XML);
            HttpClient httpClient = RELMConfig.sharedHttpClient();
            HttpResponse response = httpClient.execute(get, ThreadContext.get());
            int statusCode = response.getStatusLine().getStatusCode();
            entity = response.getEntity();
            // Only a 200 response is parsed; any other status, including other 2xx codes, leaves
            // the result null.
            if (statusCode == HttpStatus.SC_OK) {
                entity = response.getEntity();
                in = entity.getContent();                           
                // A 200 response without content also leaves the result null.
                if (in != null) {
                    BindingFactory bindingFactory = new BindingFactory();
                    actionReports = bindingFactory.createBinding(ActionReportsBinding.class, in);
                    log.debug("actionReports.toString() for "+user+":\n"+actionReports.toString());
                }
            } else {
                log.debug("Action report returned unexpected status code: "+statusCode);
            }
        } catch (IOException e) {
            // I/O and parse failures leave the result null, which getAllowedActions turns into an
            // empty set.
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } finally {
            try {
                // Consuming the entity reads its content to the end and closes it so the
                // connection can be released; a failure while doing so is ignored.
                if (entity != null) { EntityUtils.consume(entity); }
            } catch (IOException e) {
            }
        }
        return actionReports;
    }
}
