package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.Uri;

import java.text.MessageFormat;
import java.util.Stack;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class is used to record information such as timing of ProductDefinitionAPI
 * calls. It is intended to provide statistical information that can be logged
 * which will help with performance related troubleshooting.
 */
public class ApiMonitor {

    /**
     * This only stores the most recently completed ApiOperation.
     * It is reset to null by clear().
     */
    private ApiOperation mostRecentlyCompletedApiOperation;

    /**
     * The API operations in progress, with the innermost one on top.
     */
    private Stack<ApiOperation> apiOperations = new Stack<>();

    public ApiMonitor() {
    }


    /**
     * Start the API operation.  This should be called at the start of every
     * ProductDefinition API implementation.
     * @param user is the user URI which normally is calculated inside ProductDefinitionUtils.getCurrentUser()
     * @param apiRequest is the service request name
     * @param apiArguments is the structure used to pass the set of arguments
     * @throws ProductDefinitionException if too many API operations are nested
     */
    public void startApiOperation( Uri user, String apiRequest, ApiArguments apiArguments ) 
                                         throws ProductDefinitionException {
        // The check runs before the push, so the stack never holds more than 100 operations. The
        // message lists the whole stack to show which calls nested so deeply.
        if(apiOperations.size() >= 100) {
        	throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, 
        			"Too many nested API operations.\n"
        			+ getApiOperationStackInfo()));
        }
        //  apiOperations.peek() is called prior to apiOperations.push()
        //  to get the parent ApiOperation.
        
        ApiOperation parentApiOperation = (apiOperations.isEmpty() ? null : apiOperations.peek());
        // The parent is read before the push; otherwise the new operation would become its own
        // parent.
        ApiOperation currentApiOperation = new ApiOperation(parentApiOperation);

        currentApiOperation.startApiOperation( apiRequest, apiArguments );
        apiOperations.push(currentApiOperation);
        // If looking up the current user fails, the error is only logged and setUser is never
        // called, so the operation continues with no user set rather than failing the API call.
        if(user == null) {
            try {
                currentApiOperation.setUser(ProductDefinitionUtils.getCurrentUser());
            }
            catch( ProductDefinitionException pde )  {
                pde.log();
            }
        }
        else {
            currentApiOperation.setUser(user);
        }
    }

    private String getApiOperationStackInfo() {
        StringBuilder b = new StringBuilder();

        b.append("ApiMonitor stack details:\n");
        // Index 0 is the bottom of the stack, so the outermost operation is listed first.
        for(int j=0; j<apiOperations.size(); ++j) {
        	ApiOperation apiOperation = apiOperations.get(j);
            b.append(MessageFormat.format("apiOperations[{0}]={1}", j,
            			apiOperation.getReport(false)));
        }
        return b.toString();
    }


    /**
     * Start an API operation for the current user.
     * The user URI is internally determined by ProductDefinitionUtils.getCurrentUser() 
     * @param apiRequest is the service request name
     * @param apiArguments is the structure used to pass the set of arguments
     * @throws ProductDefinitionException if too many API operations are nested
     */
    public void startApiOperation(  String apiRequest, ApiArguments apiArguments ) 
                                    throws ProductDefinitionException {
        this.startApiOperation(null, apiRequest, apiArguments);
    }

    /**
     * End the API operation.  This should be called in a finally { } clause in every
     * ProductDefinition API implementation.
     *
     */
    public void endApiOperation() {
        // An unmatched end only logs and does not throw. This is because it runs from a finally
        // clause, where a throw would hide the API's own exception.
        if(apiOperations.isEmpty()) {
            (new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, 
                "endApiOperation called when there is no API operation in progress.")).log();
        }
        else {
        	// Popping makes the innermost operation the most recently completed one, so getReport
        	// then reports this operation and not its parent.
        	mostRecentlyCompletedApiOperation = apiOperations.pop();
        	mostRecentlyCompletedApiOperation.endApiOperation();
        }
    }

    /**
     * Clear the current API operations and the most recently completed one.
     */
    public void clear() {
        // In-progress operations are dropped without being ended, so later endApiOperation calls
        // for them only log an error.
        apiOperations.clear();
        mostRecentlyCompletedApiOperation = null;
    }
    
    public ApiOperation getCurrentApiOperation() throws ProductDefinitionException {
    	// There is always one operation in progress between a start and its matching end. Calling
    	// this outside that window is an internal error.
    	if(apiOperations.isEmpty()) {
            throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, 
                    "getCurrentApiOperation called when there is no API operation in progress."));
    	}
    	return apiOperations.peek();
    }
    
    boolean hasApiOperation() { 
    	return !apiOperations.isEmpty(); 
    }

    /**
     * Get a usage entry to be added to
     * @param serviceName is the service name
     * @throws ProductDefinitionException if there is no API operation in progress
     */
    ApiServiceUsageEntry getUsageEntry( String serviceName ) throws ProductDefinitionException {
        return getCurrentApiOperation().getUsageEntry(serviceName);
    }

    ApiResourceLockEntry getResourceLockEntry(Uri lockForResourceUri) throws ProductDefinitionException {
        return getCurrentApiOperation().getResourceLockEntry(lockForResourceUri);
    }

    /**
     * @throws ProductDefinitionException if there is no API operation in progress
     */
    ApiDescribeQueryEntry getDescribeQueryEntry(String queryName, String sparqlQuery) throws ProductDefinitionException {
        return getCurrentApiOperation().getDescribeQueryEntry(queryName, sparqlQuery);
    }

    /**
     * Add query search sleep time to the current API operation.
     * @param additionalSleepTimeMillis in milliseconds
     * @throws ProductDefinitionException if there is no API operation in progress
     */
    void addQuerySearchSleepTime( long additionalSleepTimeMillis ) throws ProductDefinitionException {
        getCurrentApiOperation().addQuerySearchSleepTime(additionalSleepTimeMillis);
    }

    /**
     * Add time spent waiting for the indexer to the current API operation.
     * @param additionalWaitTimeMillis in milliseconds
     * @throws ProductDefinitionException if there is no API operation in progress
     */
    void addWaitForIndexerTime( long additionalWaitTimeMillis ) throws ProductDefinitionException {
        getCurrentApiOperation().addWaitForIndexerTime(additionalWaitTimeMillis);
    }


    /**
     * @throws ProductDefinitionException if there is no API operation in progress
     */
    ApiPaginatedQuerySearchEntry getSelectQueryEntry(String queryName, String sparqlQuery) throws ProductDefinitionException {
        return getCurrentApiOperation().getSelectQueryEntry(queryName, sparqlQuery);
    }

    /**
     * @throws ProductDefinitionException if there is no API operation in progress
     */
    ApiPaginatedQuerySearchEntry getTextSearchEntry(String queryName, String query) throws ProductDefinitionException {
        return getCurrentApiOperation().getTextSearchEntry(queryName, query);
    }

    void addResourceTransaction(ResourceTransaction t) throws ProductDefinitionException {
        getCurrentApiOperation().addResourceTransaction(t);
    }

    public void setThrowable(Throwable t) {
        // Failures are logged and not thrown, so these can be called from catch or finally blocks
        // without adding a checked exception.
        try {
            getCurrentApiOperation().setThrowable(t);
        } catch (ProductDefinitionException pde) {
            pde.log();
        }
    }

    public void setResultMessage(String msg) {
        try {
            getCurrentApiOperation().setResultMessage(msg);
        } catch (ProductDefinitionException pde) {
            pde.log();
        }
    }

    void addCounterLockWaitTimeMillis(long waitTimeMillis) throws ProductDefinitionException {
    	getCurrentApiOperation().addCounterLockWaitTimeMillis(waitTimeMillis);
    }

    void addTrsUpdateRequestAcceptTimeMillis(long waitTimeMillis) throws ProductDefinitionException {
    	getCurrentApiOperation().addTrsUpdateRequestAcceptTimeMillis(waitTimeMillis);
    }

    /**
     * Add resource request executor time to the current API operation.
     * @param waitTimeMillis in milliseconds
     * @throws ProductDefinitionException if there is no API operation in progress
     */
    void addResourceRequestExecutorTimeMillis(long waitTimeMillis) throws ProductDefinitionException {
    	getCurrentApiOperation().addResourceRequestExecutorTimeMillis(waitTimeMillis);
    }

    /**
     * This should only be called after the API operation has ended.
     * Use {@link #getCurrentApiOperation()}.getReport(detailed) during an API operation.
     * @param detailed whether a detailed report is wanted
     * @return the report, or an empty string if no API operation has completed
     */
    public String getReport(boolean detailed) {
    	// The result is an empty string before any operation completes or after clear().
    	if(mostRecentlyCompletedApiOperation == null) return "";
        return mostRecentlyCompletedApiOperation.getReport(detailed);
    }


    /**
     * Log the report using the ProductDefinitionAPIs logger for debug level.
     * If the logger is set to trace level, then the detailed log message is done.
     */
    void log(){
        Logger logger = ProductDefinitionUtils.getLogger();
        if (logger.isDebugEnabled()
            || logger.isTraceEnabled()
            || logger.isEnabledFor(Level.ALL)){
            // The detailed report is chosen only at trace level or ALL, and it is still written
            // through debug.
            boolean detailed = (logger.isTraceEnabled() || logger.isEnabledFor(Level.ALL));
            logger.debug(getReport(detailed));
        }
    }

    /**
     * This may return `null` if there have been no API operations or {@link #clear()} is then called.
     */
    public ApiOperation getMostRecentlyCompletedApiOperation() {
    	return mostRecentlyCompletedApiOperation;
    }

    /**
     * This is used to log the number of seconds.
     * @param timeMs
     * @return for example: "23.700 seconds"
     */
    static String getTimeSeconds(long timeMs) {
        double time = timeMs / 1000.0;
        return String.format("%1.3f seconds", time);
    }
    
    /**
     * This is used to log the percentage with one decimal place.
     * @param fraction is the numerator
     * @param whole is the denominator
     * @return for example: "45.6%"
     */
    static String getPercent(long fraction, long whole) {
        // This avoids dividing by zero, which would otherwise format as "Infinity" or "NaN".
        if(whole == 0) return "0%";
        // The value becomes a double before dividing, which avoids integer truncation. For
        // example, 456 of 1000 gives 45.6, printed as "45.6%".
        double percent = (fraction * (double)100) / whole;
        return String.format("%1.1f%%", percent);
    }

    /**
     * This is used to indent a block of text.
     * @param indentedString is a multi-line string
     * @param numberOfSpaces is the number of spaces to prepend to each non-empty line.
     * @return the indented text, each line ending with a newline
     */
    static String getIndentedString(String indentedString, int numberOfSpaces) {
        if(numberOfSpaces < 0) throw new IllegalArgumentException("numberOfSpaces must be zero or greater");
        // With zero spaces the input comes back unchanged, so no trailing newline is added in this
        // case.
        if(numberOfSpaces == 0) return indentedString;
        StringBuilder b = new StringBuilder();
        // split drops trailing empty strings, so trailing blank lines are lost. An empty input
        // yields one empty line, giving "\n". For example, "a\n\nb" with 2 spaces gives "  a\n\n
        // b\n".
        for(String line : indentedString.split("\n")) {
            // Blank lines get no indent, so they carry no trailing spaces.
            if(!line.isEmpty()) {
                for(int j=1;j<=numberOfSpaces; ++j) {
                    b.append(' ');
                }
            }
            b.append(line).append('\n');
        }
        return b.toString();
    }

}
