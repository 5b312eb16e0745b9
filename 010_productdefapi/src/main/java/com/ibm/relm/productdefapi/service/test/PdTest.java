/*
 * Reads a test script from an RDF model and runs it. The script gives a title, a base name for the
 * results file and a chain of actions that starts at the subject Uri.EMPTY and continues through a
 * next-action property. Each action node's name picks a registered action class, which is
 * instantiated and handed this test as its environment, and then all actions are validated
 * together. execute opens a timestamped UTF-8 results file and runs the actions in order on a new
 * thread carrying the caller's HTTP context and client. During a run, actions share named resource
 * URIs, named models and per-name API statistics through this object.
 */
package com.ibm.relm.productdefapi.service.test;

import java.nio.charset.UnsupportedCharsetException;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.relm.productdefapi.ModelUtils;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.ApiMonitor;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.ThreadContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

public class PdTest {

    /**
     * Each constant is the literal a script puts in an action node's action-name property;
     * ACTION_NAME_ADD_CHILDREN_TO_VIEW's script value is "UpdateView", which the static block maps
     * to PdTestUpdateViewAction.
     */
    static final String ACTION_NAME_CREATE_ITEM_VERSION =
            "CreateItemVersion";                        //$NON-NLS-1$
    static final String ACTION_NAME_CREATE_SNAPSHOT =
            "CreateSnapshot";                           //$NON-NLS-1$
    static final String ACTION_NAME_GET_RESOURCE =
            "GetResource";                              //$NON-NLS-1$
    static final String ACTION_NAME_GET_USER_RESOURCE =
            "GetUserResource";                          //$NON-NLS-1$
    static final String ACTION_NAME_SHOW_MODEL =
            "ShowModel";                                //$NON-NLS-1$
    static final String ACTION_NAME_CHECK_MODEL_STATEMENTS =
            "CheckModelStatements";                     //$NON-NLS-1$
    static final String ACTION_NAME_GET_VIEW_URI =
            "GetViewUri";                               //$NON-NLS-1$
    static final String ACTION_NAME_GET_PART_URI =
            "GetPartUri";                               //$NON-NLS-1$
    static final String ACTION_NAME_ADD_CHILDREN_TO_VIEW =
            "UpdateView";                               //$NON-NLS-1$
    static final String ACTION_NAME_CHECK_OUT_ITEM_VERSION =
            "CheckOutItemVersion";                      //$NON-NLS-1$
    static final String ACTION_NAME_SET_CURRENT_USER =
            "SetCurrentUser";                           //$NON-NLS-1$
    static final String ACTION_NAME_CREATE_TREE =
            "CreateTree";                               //$NON-NLS-1$
    static final String ACTION_NAME_DESCRIBE_QUERY =
            "DescribeQuery";                            //$NON-NLS-1$
    static final String ACTION_NAME_USE_VERSION =
            "UseVersion";                               //$NON-NLS-1$
    static final String ACTION_NAME_SHOW_DECOMPOSITION =
            "ShowDecomposition";                        //$NON-NLS-1$
    static final String ACTION_NAME_GET_TIP_VERSION_URI =
            "GetTipVersionUri";                         //$NON-NLS-1$
    static final String ACTION_NAME_GET_ITEM_URI =
            "GetItemUri";                               //$NON-NLS-1$
    static final String ACTION_NAME_SELECT_QUERY =
            "SelectQuery";                              //$NON-NLS-1$
    static final String ACTION_NAME_VALIDATE_TRS =
            "ValidateTrs";                              //$NON-NLS-1$
    static final String ACTION_NAME_UPDATE_BRANCH =
            "UpdateBranch";                             //$NON-NLS-1$
    static final String ACTION_NAME_GET_DECOMPOSITION_TREE =
            "GetDecompositionTree";
    static final String ACTION_NAME_SHOW_ACCUMULATED_API_TIME =
            "ShowAccumulatedApiTime";
    static final String ACTION_NAME_SHOW_ALL_RESOURCES =
            "ShowAllResources";

    /**
     * Registry from script action name to action class, filled once in the static block;
     * createTestAction rejects any name not present here and instantiates the class through its
     * no-argument constructor.
     */
    private static final Map<String,
                             Class<? extends PdTestAction>> actionClassForActionName =
            new HashMap<String, Class<? extends PdTestAction>>();
    /**
     * Required dcterms title of the script; it appears in the worker thread's name, the log lines
     * and every response message.
     */
    private String title;
    /**
     * Required prefix of the results file name; getResultsPath adds a timestamp and the ".results"
     * extension to it.
     */
    private String resultsBaseFilename;
    /**
     * Actions in chain order, which is also the order ExecuteTestRunnable runs them in.
     */
    private final List<PdTestAction> actions =
            new ArrayList<PdTestAction>();
    /**
     * Resource URIs that actions register by name during a run; setUriForNamedResource lets each
     * name be bound only once per test.
     */
    private final Map<String, Uri> resourceMap =
            new HashMap<String, Uri>();
    /**
     * Models stored by name for actions to share; unlike resourceMap, a later put simply replaces
     * an earlier model.
     */
    private final Map<String, Model> modelForName =
            new HashMap<String, Model>();
    /**
     * One statistics accumulator per name, created on first use by accumulateApiStatistics.
     */
    private final Map<String,
                      ApiStatisticsAccumulator> apiStatisticsAccumulatorForName =
            new HashMap<String, ApiStatisticsAccumulator>();

    static {
        // Registers a name with the class to build for it; a script naming anything not put here
        // fails parsing with "is not a valid value".
        actionClassForActionName.put(ACTION_NAME_CREATE_ITEM_VERSION,
                                     PdTestCreateItemVersionAction.class);
        actionClassForActionName.put(ACTION_NAME_CREATE_SNAPSHOT,
                                     PdTestCreateSnapshotAction.class);
        actionClassForActionName.put(ACTION_NAME_GET_RESOURCE,
                                     PdTestGetResourceAction.class);
        actionClassForActionName.put(ACTION_NAME_GET_USER_RESOURCE,
                                     PdTestGetUserResourceAction.class);
        actionClassForActionName.put(ACTION_NAME_SHOW_MODEL,
                                     PdTestShowModelAction.class);
        actionClassForActionName.put(ACTION_NAME_CHECK_MODEL_STATEMENTS,
                                     PdTestCheckModelStatementsAction.class);
        actionClassForActionName.put(ACTION_NAME_GET_ITEM_URI,
                                     PdTestGetItemUriAction.class);
        actionClassForActionName.put(ACTION_NAME_GET_VIEW_URI,
                                     PdTestGetViewUriAction.class);
        actionClassForActionName.put(ACTION_NAME_GET_PART_URI,
                                     PdTestGetPartUriAction.class);
        actionClassForActionName.put(ACTION_NAME_GET_TIP_VERSION_URI,
                                     PdTestGetTipVersionUriAction.class);
        actionClassForActionName.put(ACTION_NAME_ADD_CHILDREN_TO_VIEW,
                                     PdTestUpdateViewAction.class);
        actionClassForActionName.put(ACTION_NAME_CHECK_OUT_ITEM_VERSION,
                                     PdTestCheckoutItemVersionAction.class);
        actionClassForActionName.put(ACTION_NAME_SET_CURRENT_USER,
                                     PdTestSetCurrentUserAction.class);
        actionClassForActionName.put(ACTION_NAME_CREATE_TREE,
                                     PdTestCreateTreeAction.class);
        actionClassForActionName.put(ACTION_NAME_DESCRIBE_QUERY,
                                     PdTestDescribeQueryAction.class);
        actionClassForActionName.put(ACTION_NAME_SELECT_QUERY,
                                     PdTestSelectQuery.class);
        actionClassForActionName.put(ACTION_NAME_USE_VERSION,
                                     PdTestUseVersionAction.class);
        actionClassForActionName.put(ACTION_NAME_SHOW_DECOMPOSITION,
                                     PdTestShowDecompositionAction.class);
        actionClassForActionName.put(ACTION_NAME_VALIDATE_TRS,
                                     PdTestValidateTrsAction.class);
        actionClassForActionName.put(ACTION_NAME_GET_DECOMPOSITION_TREE,
                                     PdTestGetDecompositionTreeAction.class);
        actionClassForActionName.put(ACTION_NAME_SHOW_ACCUMULATED_API_TIME,
                                     PdTestShowAccumulatedApiTimeAction.class);
        actionClassForActionName.put(ACTION_NAME_SHOW_ALL_RESOURCES,
                                     PdTestShowAllResourcesAction.class);
    }

    /**
     * The whole script is parsed and validated here, so a malformed script makes the constructor
     * throw PdTestException and no test object is produced.
     */
    public PdTest(Model model) throws PdTestException {
        readTestDataFromModel(model);
    }

    void readTestDataFromModel(Model testModel) throws PdTestException {
        // mustExist is true, so a script without a title or base results filename on the Uri.EMPTY
        // subject fails before any action is read.
        title = getLiteralFromModel(testModel,
                                    Uri.EMPTY.asResource(),
                                    RdfConstants.DCTERMS_TITLE.asProperty(),
                                    true).getString();
        resultsBaseFilename = getLiteralFromModel(testModel,
                                                  Uri.EMPTY.asResource(),
                                                  PdTestRdfConstants.BASE_RESULTS_FILENAME
                                                          .asProperty(),
                                                  true).getString();
        // The first action is required, so every accepted script has at least one action; later
        // links are looked up with mustExist false.
        Resource actionNode = getResourceFromModel(testModel,
                                                   Uri.EMPTY.asResource(),
                                                   PdTestRdfConstants.ACTION
                                                           .asProperty(),
                                                   true);
        // Pre-incremented before each use, so action numbers start at 1; the third node in the
        // chain is created as action 3.
        int actionNum = 0;
        // Nodes already turned into actions, kept to detect a next-action link that points back
        // into the chain.
        Set<Resource> actionNodes = new HashSet<Resource>();
        while (actionNode != null) {
            PdTestAction action = createTestAction(testModel,
                                                   actionNode,
                                                   ++actionNum);
            actions.add(action);
            actionNodes.add(actionNode);

            // A missing next-action statement gives null, which ends the loop; the chain loop
            // relies on that null result to stop.
            actionNode = getResourceFromModel(testModel,
                                              actionNode,
                                              PdTestRdfConstants.NEXT_ACTION
                                                      .asProperty(),
                                              false);
            // For a chain A -> B -> A, the lookup after B returns A, which is already in the set,
            // so parsing fails and names B as the action holding the circular reference.
            if (actionNodes.contains(actionNode)) {
                throw new PdTestException("Action " +                   //$NON-NLS-1$
                                          action.getIdentifierForValidationErrorReporting() +
                                          " has a circular reference to an action at " + //$NON-NLS-1$
                                          actionNode.toString());
            }
        }

        // Validation runs only after the entire chain has been built, so one PdTestException can
        // report every invalid action at once.
        validateActions();
    }

    /**
     * Wraps the ModelUtils lookup and turns its BadStatementException into a PdTestException that
     * keeps only the message, so callers handle a single exception type.
     */
    Literal getLiteralFromModel(Model testModel,
                                Resource node,
                                Property property,
                                boolean mustExist) throws PdTestException {
        try {
            return ModelUtils.getLiteralForSubjectAndPredicate(testModel,
                                                               node,
                                                               property,
                                                               mustExist);
        } catch (ModelUtils.BadStatementException ex) {
            throw new PdTestException(ex.getMessage());
        }
    }

    /**
     * Same wrapping as getLiteralFromModel, but for statements whose object is a resource; the
     * action chain is walked with this method.
     */
    Resource getResourceFromModel(Model testModel,
                                  Resource node,
                                  Property property,
                                  boolean mustExist) throws PdTestException {
        try {
            return ModelUtils.getResourceForSubjectAndPredicate(testModel,
                                                                node,
                                                                property,
                                                                mustExist);
        } catch (ModelUtils.BadStatementException ex) {
            throw new PdTestException(ex.getMessage());
        }
    }

    /**
     * Validates every action instead of stopping at the first failure; if actions 2 and 5 fail,
     * the message lists both and ends with "2 action(s) are invalid."
     */
    private void validateActions() throws PdTestException {
        StringBuilder builder = new StringBuilder();
        int invalidCount = 0;
        for (int i = 0; i < actions.size(); ++i) {
            PdTestAction action = actions.get(i);
            try {
                action.validate();
            } catch (PdTestException ex) {
                builder.append(action.getIdentifierForValidationErrorReporting());
                builder.append(" is invalid.\n");                       //$NON-NLS-1$
                builder.append(ex.getMessage()).append('\n');
                ++invalidCount;
            }
        }
        // Throws only when at least one action failed; a fully valid list returns normally and the
        // builder is discarded.
        if (invalidCount > 0) {
            builder.append(Integer.toString(invalidCount));
            builder.append(" action(s) are invalid.");                  //$NON-NLS-1$
            throw new PdTestException(builder.toString());
        }
    }

    /**
     * The outer catch rewraps every PdTestException, including those thrown inside, so an unknown
     * name "Foo" on node 4 reads "Error in parsing action 4" followed by "Action name Foo is not a
     * valid value."
     */
    private PdTestAction createTestAction(Model testModel,
                                          Resource actionNode,
                                          int actionNum) throws PdTestException {
        try {
            String actionName = getLiteralFromModel(testModel,
                                                    actionNode,
                                                    PdTestRdfConstants.ACTION_NAME
                                                            .asProperty(),
                                                    true).getString();
            if (!actionClassForActionName.containsKey(actionName)) {
                throw new PdTestException("Action name " +              //$NON-NLS-1$
                                          actionName +
                                          " is not a valid value."); //$NON-NLS-1$
            } else {
                try {
                    Class<? extends PdTestAction> clazz = actionClassForActionName.get(actionName);
                    // Reflection needs an accessible no-argument constructor on each registered
                    // class; IllegalAccessException and InstantiationException are reported as
                    // "Could not create action".
                    PdTestAction action = clazz.newInstance();
                    // Gives the new action a back-reference to this test, its 1-based number, its
                    // name, the script model and its own node, so it can read its parameters from
                    // the model and use the shared maps.
                    action.setExecutionEnvironment(this,
                                                  actionNum,
                                                  actionName,
                                                  testModel,
                                                  actionNode);
                    return action;
                } catch (IllegalAccessException ex) {
                    throw new PdTestException("Could not create action " + //$NON-NLS-1$
                                              actionName +
                                              ": " +                    //$NON-NLS-1$
                                              ex.getMessage(),
                                              ex);
                } catch(InstantiationException ex) {
                    throw new PdTestException("Could not create action " + //$NON-NLS-1$
                                              actionName +
                                              ": " +                    //$NON-NLS-1$
                                              ex.getMessage(),
                                              ex);
                }
            }
        } catch (PdTestException ex) {
            throw new PdTestException("Error in parsing action " +      //$NON-NLS-1$
                                      Integer.toString(actionNum) +
                                      '\n' +
                                      ex.getMessage(),
                                      ex);
        }
    }

    /**
     * Every failure before the worker thread starts is answered with reportError, which sets
     * status 400, and the test never runs; each later path sets its own status too.
     */
    public void execute(HttpResponse response,
                        String resultsPath,
                        boolean runInBackground) {
        File dir = new File(resultsPath);
        if (!dir.exists()) {
            reportError("Results directory " +                          //$NON-NLS-1$
                        resultsPath +
                        " does not exist.",                             //$NON-NLS-1$
                        response);
            return;
        }
        if (!dir.isDirectory()) {
            reportError("Results directory " +                          //$NON-NLS-1$
                        resultsPath +
                        " is not a directory.",                         //$NON-NLS-1$
                        response);
            return;
        }

        // The base filename comes from the script model, so the built path is compared with the
        // directory on canonical paths; a base name holding ".." segments or separators that leads
        // outside resultsPath is refused.
        File file = new File(getResultsPath(resultsPath));
        if (!isInsideDirectory(file, dir)) {
            reportError("Results file " +                               //$NON-NLS-1$
                        file.getPath() +
                        " is not inside results directory " +           //$NON-NLS-1$
                        resultsPath,
                        response);
            return;
        }

        // Ownership of the stream passes to ExecuteTestRunnable, which closes it in its finally
        // block; execute itself never closes it once the thread has started.
        PrintStream os = null;

        try {
            // This constructor creates the file, or truncates an existing one with the same name.
            os = new PrintStream(file, "UTF-8");                 //$NON-NLS-1$
        } catch (FileNotFoundException ex) {
            reportError("Could not open results file " +            //$NON-NLS-1$
                        file.getPath() +
                        '\n' +
                        ex.getMessage(),
                        response);
            return;
        } catch (UnsupportedEncodingException ex) {
            reportError("Unsupported encoding encountered while opening " + //$NON-NLS-1$
                        file.getPath() +
                        '\n' +
                        ex.getMessage(),
                        response);
            return;
        }

        // The caller's thread context and HTTP client are captured here on the request thread
        // because run installs them on the worker thread before any action calls the API.
        ExecuteTestRunnable executeTestRunnable =
                new ExecuteTestRunnable(os,
                                        ThreadContext.get(),
                                        ProductDefinitionUtils.getHttpClient());
        Thread thread = new Thread(executeTestRunnable);
        thread.setName("PdTest - " + title);                            //$NON-NLS-1$
        thread.start();

        // In background mode the answer is 202 at once and the worker keeps writing the file; the
        // pass or fail outcome then appears only in the results file and the log.
        if (runInBackground) {
            response.setStatusCode(HttpStatus.SC_ACCEPTED);
            try {
                response.setEntity(new StringEntity("Test has been started. " + //$NON-NLS-1$
                                                    "Results will be written to " + //$NON-NLS-1$
                                                    file.getPath(),
                                                    "UTF-8"));          //$NON-NLS-1$
            } catch (UnsupportedCharsetException ex) {
                // Impossible to get this exception
            }
        } else {
            // In foreground mode the request thread waits for the worker, and join also makes the
            // worker's writes to passed and errorMessage visible here.
            try {
                thread.join();
            } catch (InterruptedException ex) {
                // Ignore exception
            }
            // Success gives 200 and the results path; failure gives 400 with the worker's error
            // text, which already names the failing action, before the FAILED line.
            if (executeTestRunnable.testPassed()) {
                setResponseEntity("Passed test " +                      //$NON-NLS-1$
                                  title +
                                  "\nResults were written to " +        //$NON-NLS-1$
                                  file.getPath(),
                                  response);
                response.setStatusCode(HttpStatus.SC_OK);
            } else {
                setResponseEntity(executeTestRunnable.getErrorMessage() +
                                  "\nFAILED test " +                     //$NON-NLS-1$
                                  title +
                                  "\nResults were written to " +        //$NON-NLS-1$
                                  file.getPath(),
                                  response);
                response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
            }
        }
    }

    /**
     * Runs the actions on the worker thread and records the outcome in passed and errorMessage for
     * execute to read once join returns.
     */
    private class ExecuteTestRunnable implements Runnable {

        /**
         * The fields start as a pass with an empty message; run overwrites both on either outcome.
         */
        private boolean passed = true;
        private String  errorMessage = ""; //$NON-NLS-1$
        private final PrintStream resultsStream;
        private final HttpContext  httpContext;
        private final HttpClient   httpClient;

        ExecuteTestRunnable(PrintStream os,
                            HttpContext httpContext,
                            HttpClient httpClient) {
            resultsStream = os;
            // BasicHttpContext with a parent resolves missing attributes from the caller's
            // context, while attributes set during the run stay in this child context.
            this.httpContext = new BasicHttpContext(httpContext);
            this.httpClient = httpClient;
        }

        @Override
        public void run() {
            // Both must be installed on this thread before any action executes, since the actions
            // run here and not on the thread that captured these values.
            ThreadContext.set(httpContext);
            ProductDefinitionUtils.setHttpClient(httpClient);

            Logger logger = ProductDefinitionUtils.getLogger();
            logger.debug("Test: " + title); //$NON-NLS-1$

            // Holds the title of the action currently running so a failure message can name it; it
            // is still null if the failure happens before the first action.
            String actionTitle = null;
            ApiMonitor apiMonitor = ProductDefinitionUtils.getApiMonitor();

            try {
                // The API monitor operation brackets the whole run, and the finally block ends it
                // on every outcome so each start has a matching end.
                apiMonitor.startApiOperation("PdTest", null);
                // Actions run strictly in chain order; the first one that throws stops the loop,
                // and the remaining actions never execute.
                for (PdTestAction action : actions) {
                    actionTitle = action.getTitle();
                    logger.debug(actionTitle);
                    resultsStream.println(actionTitle);
                    action.execute(resultsStream);
                }
                resultsStream.println("\nPassed Test: " + title);    //$NON-NLS-1$

                logger.debug("Passed Test: " + title);              //$NON-NLS-1$

                passed = true;
                errorMessage = ""; //$NON-NLS-1$
            } catch (Throwable t) {
                t.printStackTrace();
                logger.debug("Error detected executing " + actionTitle); //$NON-NLS-1$
                StringBuilder builder = new StringBuilder();
                builder.append("Error detected executing ").append(actionTitle).append('\n'); //$NON-NLS-1$
                builder.append(t.getMessage()).append('\n');

                // A PdTestException's message is reported alone, while any other throwable also
                // gets its stack trace appended to the message.
                if (!(t instanceof PdTestException)) {
                    builder.append(ProductDefinitionUtils.getStackTrace(t)).append('\n');
                }
                errorMessage = builder.toString();
                passed = false;

                resultsStream.print(errorMessage);

                logger.debug(errorMessage);
                resultsStream.println("\nFAILED Test: " + title);   //$NON-NLS-1$

                logger.debug("FAILED Test: " + title);              //$NON-NLS-1$
            } finally {
                // The stream is closed on both outcomes, after the final Passed or FAILED line has
                // been printed.
                resultsStream.close();
                apiMonitor.endApiOperation();
            }
        }

        boolean testPassed() {
            return passed;
        }

        String getErrorMessage() {
            return errorMessage;
        }
    }

    /**
     * Builds a path such as parent + separator + "run_" + a yyyyMMdd_HHmmss timestamp +
     * ".results"; two runs with the same base name in the same second produce the same path, and
     * the second truncates the first.
     */
    private String getResultsPath(String parent) {
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");   //$NON-NLS-1$
        return parent + System.getProperty("file.separator") +  //$NON-NLS-1$
               resultsBaseFilename +
               "_" +                                                    //$NON-NLS-1$
               dateFormat.format(new Date()) +
               ".results";                                              //$NON-NLS-1$
    }

    /**
     * The separator is appended so that a sibling such as "/data/res2/x" does not match the
     * directory "/data/res" by plain prefix; an IOException while resolving either path counts as
     * outside.
     */
    private static boolean isInsideDirectory(File file, File dir) {
        try {
            String dirPath = dir.getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) {
                dirPath = dirPath + File.separator;
            }
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * UTF-8 is one of the charsets every Java runtime must support, which is why the charset
     * exception is left unhandled.
     */
    private void setResponseEntity(String str, HttpResponse response) {
        try {
            response.setEntity(new StringEntity(str, "UTF-8")); //$NON-NLS-1$
        } catch (UnsupportedCharsetException ex) {
            // Impossible to get this exception
        }
    }

    /**
     * Every early failure in execute is answered as a client error with the message as the plain
     * response body.
     */
    private void reportError(String message, HttpResponse response) {
        setResponseEntity(message, response);
        response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
    }

    /**
     * Returns null when no action has registered the name yet.
     */
    Uri getUriForNamedResource(String name) {
        return resourceMap.get(name);
    }

    /**
     * Null and empty names both raise NullPointerException, and a second registration of the same
     * name raises IllegalStateException, so one test run binds each name at most once.
     */
    void setUriForNamedResource(String name, Uri uri) {
        if (name == null) {
            throw new NullPointerException("null name");                //$NON-NLS-1$
        } else if (name.isEmpty()) {
            throw new NullPointerException("empty name");               //$NON-NLS-1$
        } else if (uri == null) {
            throw new NullPointerException("null uri.");                //$NON-NLS-1$
        }
        if (resourceMap.containsKey(name)) {
            throw new IllegalStateException("The resource name " +      //$NON-NLS-1$
                                            name +
                                            " has already been defined."); //$NON-NLS-1$
        }
        resourceMap.put(name, uri);
    }

    /**
     * Returns null for a name that was never set.
     */
    Model getModelForName(String name) {
        return modelForName.get(name);
    }

    /**
     * No checks on the name or the model, and an existing entry is replaced without error.
     */
    void setModelForName(String name, Model model) {
        modelForName.put(name, model);
    }

    /**
     * The returned view cannot be modified, but it is backed by the live map, so accumulators
     * added later still show up through it.
     */
    Map<String, ApiStatisticsAccumulator> getApiStatisticsAccumulators() {
        return Collections.unmodifiableMap(apiStatisticsAccumulatorForName);
    }

    /**
     * On the first call for a name the accumulator is created and stored, and that same call
     * already counts as one accumulation.
     */
    void accumulateApiStatistics(String name) {
        ApiStatisticsAccumulator accumulator = apiStatisticsAccumulatorForName.get(name);
        if (accumulator == null) {
            accumulator = new ApiStatisticsAccumulator(name);
            apiStatisticsAccumulatorForName.put(name,  accumulator);
        }
        accumulator.accumulate();
    }

    /**
     * A blank HTTP/1.1 200 response for callers to pass into execute, which then sets the status
     * on every path.
     */
    public static HttpResponse getDefaultResponse() {
        return new BasicHttpResponse(new ProtocolVersion("HTTP", 1, 1), //$NON-NLS-1$
                                     HttpStatus.SC_OK,
                                     ""); //$NON-NLS-1$
    }
}
