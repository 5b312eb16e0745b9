/*
 * Records the timing and usage statistics of one API request and renders them as a text report.
 * startApiOperation stamps the start time. Collaborators then register service calls, resource
 * locks, transactions, queries and searches through the get*Entry and add* methods, which append
 * to lists this operation owns. endApiOperation computes the elapsed time and, when there is a
 * parent, merges this operation's counters and entry lists into it. It then calls log, which logs
 * the report as an error when a throwable was set and otherwise at debug level, in detailed form
 * only when trace or ALL is enabled.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.Uri;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.StatusLine;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ApiOperation {


	/**
	 * Labels for service usage entries; getReport groups entries by the exact serviceName string,
	 * so each distinct string becomes its own row under "Service calls by type".
	 */
	public static final String SERVICE_NAME_JFS_QUERY = "JFS query";
	public static final String SERVICE_NAME_JFS_SEARCH = "JFS search";
	public static final String SERVICE_NAME_JFS_STORAGE_CHANGE = "JFS storage change";
	public static final String SERVICE_NAME_JFS_BULK_OPERATIONS = "JFS bulk operations";
	public static final String SERVICE_NAME_JFS_CURRENT_USER = "JFS current user";
	public static final String SERVICE_NAME_VVC_QUERY = "VVC query";
	public static final String SERVICE_NAME_VVC_GET_VERSION_FOR_CONCEPT_AND_CONFIGURATION = "VVC get version for concept and configuration";
	public static final String SERVICE_NAME_VVC_BULK_GET_VERSION_FOR_CONCEPT_AND_CONFIGURATION = "VVC (bulk) get version for concept and configuration";
	public static final String SERVICE_NAME_PROJECT_AREA = "JFS project area";
	public static final String SERVICE_NAME_LQE_SPARQL_QUERY = "LQE sparql query";
	
	
	/**
	 * Null for a top-level operation; otherwise endApiOperation merges into it and getParents
	 * walks this chain.
	 */
	private final ApiOperation parentApiOperation;
	/**
	 * Filled only by a child's endApiOperation, one request string per ended child, and printed in
	 * this operation's report.
	 */
	private final List<String> childApiOperationRequests = new ArrayList<String>();
	private String apiRequest;
	private ApiArguments apiArguments;
	private long apiStartMillis = 0;
	private long apiEndMillis = 0;
	private long apiExecutionMillis = 0; // Total
	private boolean started = false;
	/**
	 * Set by the first completed end and never cleared, so later calls to endApiOperation record
	 * nothing and only log the report again.
	 */
	private boolean ended = false;
	private long waitForIndexerTimeMillis = 0;
	/**
	 * Subtracted from the total when the report computes time spent in API code only.
	 */
	private long querySearchSleepTimeMillis = 0;
	/**
	 * A non-null value switches the report to the "Failed with" branch and makes log emit an error
	 * instead of a debug message.
	 */
	private Throwable throwable = null;
	private String resultMessage = null;
	private final List<ApiServiceUsageEntry> serviceUsageEntries = new ArrayList<ApiServiceUsageEntry>();
	private final List<ApiResourceLockEntry> resourceLockEntries = new ArrayList<ApiResourceLockEntry>();
	private final List<ResourceTransaction> resourceTransactions = new ArrayList<ResourceTransaction>();
	private final List<ApiQuerySearchEntry> queryEntries = new ArrayList<ApiQuerySearchEntry>();
	private final List<ApiQuerySearchEntry> searchEntries = new ArrayList<ApiQuerySearchEntry>();
	private Uri user;
	private long counterLockWaitTimeMillis = 0;
	private long trsUpdateRequestAcceptTimeMillis = 0;
	/**
	 * Like the other accumulated waits, reported only when above zero, and also subtracted from
	 * the API-code-only time.
	 */
	private long resourceRequestExecutorTimeMillis = 0;
	
	
	/**
	 * Package-private; parentApiOperation may be null, which marks a top-level operation.
	 */
	ApiOperation(ApiOperation parentApiOperation) {
		this.parentApiOperation = parentApiOperation;
	}
	
	public void startApiOperation(String apiRequest, ApiArguments apiArguments) {
		
		// Rejects a null request before any field changes, so a failed start leaves the previous
		// state intact.
		if ( apiRequest == null ) {
			throw new NullPointerException("null apiRequest");
		}
		
		this.apiArguments = apiArguments;
		
		// A second start is not refused; it is logged at debug level and the start time is simply
		// stamped again.
		if ( started ) {
			ProductDefinitionUtils.getLogger().debug("ApiOperation: already started - probably endApiOperation not called.");
		}
		
		this.apiRequest = apiRequest;
		
		// Only service usage entries are cleared here; lock, transaction, query and search entries
		// and the accumulated times carry over into the new run.
		serviceUsageEntries.clear();
		
		apiStartMillis =  System.currentTimeMillis();
		
		started = true;
		
	}
	
	public void setUser(Uri user) {
		this.user = user;
	}
	
	public void endApiOperation() {
		
		// No times are recorded in this case, yet log below still runs and emits a report.
		if ( !started ) {
			ProductDefinitionUtils.getLogger().debug("ApiOperation: ended but never started.");
		}
		else if ( ended ) {
			// Ended multiple times; nothing more to record.
		}
		else {
		
			ended = true;
			
			apiEndMillis =  System.currentTimeMillis();
			
			// Wall-clock duration of this operation, for example a start of 1000 and an end of
			// 1450 give 450 ms.
			apiExecutionMillis = apiEndMillis - apiStartMillis;
			
			// Cleared so that a later startApiOperation does not log the "already started"
			// message.
			started = false;
			
			if ( parentApiOperation != null ) {
				parentApiOperation.addStatistics(this);
				parentApiOperation.childApiOperationRequests.add(apiRequest);
			}
		}
		
		// Runs in every branch, so a repeated or unstarted end still produces a log entry.
		log();
	}
	
	/**
	 * Adds the child's counters to this operation and appends the child's entry objects to its
	 * lists; addAll copies references, so both operations share the same entry objects.
	 */
	private void addStatistics(ApiOperation apiOperation) {
		
		apiExecutionMillis += apiOperation.apiExecutionMillis;
		waitForIndexerTimeMillis += apiOperation.waitForIndexerTimeMillis;
		querySearchSleepTimeMillis += apiOperation.querySearchSleepTimeMillis;
		
		serviceUsageEntries.addAll(apiOperation.serviceUsageEntries);
		resourceLockEntries.addAll(apiOperation.resourceLockEntries);
		resourceTransactions.addAll(apiOperation.resourceTransactions);
		queryEntries.addAll(apiOperation.queryEntries);
		searchEntries.addAll(apiOperation.searchEntries);
		counterLockWaitTimeMillis += apiOperation.counterLockWaitTimeMillis;
		trsUpdateRequestAcceptTimeMillis += apiOperation.trsUpdateRequestAcceptTimeMillis;
		resourceRequestExecutorTimeMillis += apiOperation.resourceRequestExecutorTimeMillis;
	}

	public long getApiExecutionMillis() {
		return apiExecutionMillis;
	}
	
	/**
	 * Each call creates and registers a new entry, even for a repeated service name; the caller
	 * fills in its timing and status, which getReport reads later.
	 */
	ApiServiceUsageEntry getUsageEntry(String serviceName) {
		ApiServiceUsageEntry usageEntry =  new ApiServiceUsageEntry(serviceName);
		serviceUsageEntries.add(usageEntry);
		return usageEntry;
	}

	ApiResourceLockEntry getResourceLockEntry(Uri lockForResourceUri) {
		ApiResourceLockEntry resourceLockEntry = new ApiResourceLockEntry(lockForResourceUri);
		resourceLockEntries.add(resourceLockEntry);
		return resourceLockEntry;
	}
	
	/**
	 * The entry receives this operation as a back-reference and is counted under queries, not
	 * searches.
	 */
	ApiDescribeQueryEntry getDescribeQueryEntry(String queryName, String sparqlQuery) {
		ApiDescribeQueryEntry queryEntry = new ApiDescribeQueryEntry(this, queryName, sparqlQuery);
		queryEntries.add(queryEntry);
		return queryEntry;
	}
	
	void addQuerySearchSleepTime(long additionalSleepTimeMillis) {
		querySearchSleepTimeMillis += additionalSleepTimeMillis;
	}
	
	void addWaitForIndexerTime(long additionalWaitTimeMillis) {
		waitForIndexerTimeMillis += additionalWaitTimeMillis;
	}
	
	ApiSelectQueryEntry getSelectQueryEntry(String queryName, String sparqlQuery) {
		ApiSelectQueryEntry queryEntry = new ApiSelectQueryEntry(this, queryName, sparqlQuery);
		queryEntries.add(queryEntry);
		return queryEntry;
	}
	
	ApiTextSearchEntry getTextSearchEntry(String queryName, String query) {
		ApiTextSearchEntry searchEntry = new ApiTextSearchEntry(this, queryName, query);
		searchEntries.add(searchEntry);
		return searchEntry;
	}

	void addResourceTransaction(ResourceTransaction transaction) {
		resourceTransactions.add(transaction);
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}

	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}
	
	/**
	 * Builds the report in a fixed order: header, arguments, user, result, child requests, service
	 * calls, resource locks, transactions, queries, searches, then the time totals. With detailed
	 * set, it adds lines for each service call, lock, transaction and query.
	 */
	public String getReport(boolean detailed) {
		
		StringBuilder builder = new StringBuilder();
		
		// getParents yields an empty prefix for a top-level operation, or for example "[A,B]"
		// before "C" when C's parent is B and B's parent is A.
		builder.append("PD API operation: ").append(getParents()).append(apiRequest).append('\n');
		if ( apiArguments != null ) {
			builder.append(apiArguments.toString());
		}

		builder.append("  User: ");
		if ( user == null ) {
			builder.append("unknown\n");
		}
		else {
			builder.append(user.asUriString()).append("\n");
		}
		
		builder.append("  Result: ");
		if ( throwable != null ) {
			builder.append("Failed with:\n");
			// Falls back to toString when the message is null, then indents each line of the text
			// by four spaces.
			String message = throwable.getMessage() != null ? throwable.getMessage() : throwable.toString();
			for ( String line : message.split("\n") ) {
				builder.append("    ").append(line).append('\n');
			}
		}
		else {
			builder.append("Succeeded\n");
			if ( resultMessage != null ) {
				builder.append(ApiMonitor.getIndentedString(resultMessage, 4));
			}
		}
		
		if ( !childApiOperationRequests.isEmpty() ) {
			builder.append("  Child API requests: ").append(childApiOperationRequests).append('\n');
		}

		if ( detailed ) {
			builder.append("  Service calls:\n");
		}
		
		int numberOfServiceCalls = serviceUsageEntries.size();
		
		long jfsTotalExecutionMillis = 0;
		
		// Keyed by service name; a usage count rises once per entry, while an operation count also
		// rises once for each encapsulated request under that request's own service name.
		Map<String, Long> executionTimeMsByService = new HashMap<String, Long>();
		Map<String, Integer> operationCountByService = new HashMap<String, Integer>();
		Map<String, Integer> usageCountByService = new HashMap<String, Integer>();
		
		for ( ApiServiceUsageEntry usageEntry : serviceUsageEntries ) {
			
			String serviceName = usageEntry.getServiceName();
			
			// Sums time per service, for example two "JFS query" entries of 120 and 80 ms give 200
			// ms.
			Long serviceTimeMs = executionTimeMsByService.get(serviceName);
			long entryExecutionTime = usageEntry.getExecutionTimeMillis();
			
			if ( serviceTimeMs == null ) {
				serviceTimeMs = entryExecutionTime;
			}
			else {
				serviceTimeMs = serviceTimeMs + entryExecutionTime;
			}
			
			executionTimeMsByService.put(serviceName, serviceTimeMs);

			updateCountForService(serviceName, usageCountByService);
			updateCountForService(serviceName, operationCountByService);
			
			if ( detailed ) {
				builder.append("    ").append(serviceName);
				builder.append(" ").append(usageEntry.getJfsServiceMethodUri().toString()).append('\n');
			}
			
			List<EncapsulatedRequest> encapsulatedRequests = usageEntry.getEncapsulatedRequests();
			
			if ( !encapsulatedRequests.isEmpty() ) {
				if ( detailed ) {
					builder.append("      Encapsulated requests:\n");
				}
				for ( EncapsulatedRequest encapsulatedRequest : encapsulatedRequests ) {
					
					if ( detailed ) {
						builder.append("        ").append(encapsulatedRequest.toString()).append('\n');
					}
					
					String encapsulatedServiceName = encapsulatedRequest.getServiceName();
					updateCountForService(encapsulatedServiceName, operationCountByService);
				}
			}
			
			if ( detailed ) {
				builder.append("      Response: ");
				StatusLine statusLine = usageEntry.getStatusLine();
				if ( statusLine == null ) {
					builder.append("None");
				}
				else {
					builder.append(HttpStatusUtils.getStatusLineDetails(statusLine));
				}
				builder.append("\n      Execution ");
				builder.append(ApiMonitor.getTimeSeconds(usageEntry.getExecutionTimeMillis()));
				builder.append('\n');
			}
			
			// Summed across every service and used for the overall service-time line and the
			// API-code-only computation.
			jfsTotalExecutionMillis += usageEntry.getExecutionTimeMillis();
		}
		
		// The choice pattern selects "No service calls" for 0, "One service call" for 1 and "N
		// service calls" for 2 or more.
		builder.append(MessageFormat.format("  {0,choice,0#No service calls|1#One service call|2#{0} service calls}.\n", numberOfServiceCalls));
		
		builder.append("  Service calls by type:\n");
		// HashMap iteration order is unspecified, so the per-service rows appear in no fixed
		// order.
		for ( Map.Entry<String, Long> entry : executionTimeMsByService.entrySet() ) {
			String serviceName = entry.getKey();
			// Never null here, because each key in executionTimeMsByService also received a count
			// in the same loop iteration.
			Integer numberOfCalls = usageCountByService.get(serviceName);
			long totalExecutionTimeMs = entry.getValue();
			// Integer division truncates, for example 250 ms over 3 calls averages 83 ms.
			long averageExecutionTimeMs = totalExecutionTimeMs / numberOfCalls;
			
			builder.append(MessageFormat.format("    {0}: {1,choice,1#Once|2#{1} times}, total time {2}, average per call {3}\n",
					serviceName,
					numberOfCalls,
					ApiMonitor.getTimeSeconds(totalExecutionTimeMs),
					ApiMonitor.getTimeSeconds(averageExecutionTimeMs))
			);
		}
		
		if ( !resourceLockEntries.isEmpty() ) {
			builder.append(getResourceLockInfo(detailed));
		}
		
		if ( !resourceTransactions.isEmpty() ) {
			builder.append(getTransactionInfo(detailed));
		}
		
		if ( !queryEntries.isEmpty() ) {
			builder.append(getQueryInfo(detailed));
		}
		
		if ( !searchEntries.isEmpty() ) {
			builder.append(getSearchInfo(detailed));
		}
		
		builder.append(MessageFormat.format("  Total service execution time was {0}, {1} of total API time.\n",
				ApiMonitor.getTimeSeconds(jfsTotalExecutionMillis),
				ApiMonitor.getPercent(jfsTotalExecutionMillis, apiExecutionMillis))
		);
		
		if ( waitForIndexerTimeMillis > 0 ) {
			builder.append(MessageFormat.format("  Total time spent waiting for indexer to catch up was {0}, {1} of total API time.\n",
					ApiMonitor.getTimeSeconds(waitForIndexerTimeMillis),
					ApiMonitor.getPercent(waitForIndexerTimeMillis, apiExecutionMillis))
			);
		}
		
		if ( counterLockWaitTimeMillis > 0 ) {
			builder.append(MessageFormat.format("  Time to acquire counter lock was {0}.\n", ApiMonitor.getTimeSeconds(counterLockWaitTimeMillis)));
		}
		
		if ( trsUpdateRequestAcceptTimeMillis > 0 ) {
			builder.append(MessageFormat.format("  Time for TRS update requests to be accepted on the request queue was {0}.\n", ApiMonitor.getTimeSeconds(trsUpdateRequestAcceptTimeMillis)));
		}
		
		if ( resourceRequestExecutorTimeMillis > 0 ) {
			builder.append(MessageFormat.format("  Time for all resource request executor threads to complete was {0}.\n", ApiMonitor.getTimeSeconds(resourceRequestExecutorTimeMillis)));
		}
		
		// What remains after removing service, sleep and executor time, for example 1000 - 600 -
		// 100 - 50 gives 250 ms.
		long localApiExecutionTimeMs = apiExecutionMillis - jfsTotalExecutionMillis - querySearchSleepTimeMillis - resourceRequestExecutorTimeMillis;
		
		builder.append(MessageFormat.format("  Time spent executing API code only was {0}, {1} of total API time.\n", ApiMonitor.getTimeSeconds(localApiExecutionTimeMs), ApiMonitor.getPercent(localApiExecutionTimeMs, apiExecutionMillis)));
		builder.append(MessageFormat.format("  Total API operation execution time was {0}.\n", ApiMonitor.getTimeSeconds(apiExecutionMillis)));
		
		return builder.toString();
	}

	/**
	 * Collects ancestors by inserting each one at the front, so the root comes first in the
	 * bracketed, comma-separated list.
	 */
	private String getParents() {

		if ( parentApiOperation == null ) {
			return "";
		}
		
		List<ApiOperation> parents = new ArrayList<ApiOperation>();
		
		ApiOperation parent = parentApiOperation;
		
		while ( parent != null ) {
			parents.add(0, parent);
			parent = parent.parentApiOperation;
		}
		
		StringBuilder builder = new StringBuilder();
		
		for ( ApiOperation apiOperation : parents ) {
			if (builder.length() > 0) {
				builder.append(',');
			}
			builder.append(apiOperation.apiRequest);
		}
		
		builder.insert(0, '[');
		builder.append(']');
		
		return builder.toString();
	}

	/**
	 * Starts a missing key at 1, otherwise increments it; the map is updated in place.
	 */
	private void updateCountForService(String serviceName, Map<String, Integer> countByServiceName) {
		Integer count = countByServiceName.get(serviceName);
		if ( count == null ) {
			count = 1;
		}
		else {
			count = count + 1;
		}
		countByServiceName.put(serviceName, count);
	}

	/**
	 * Shows per-lock lines when details are requested, and always for a lock granted but not
	 * released, so unreleased locks surface even in non-detailed reports.
	 */
	private String getResourceLockInfo(boolean showResourceLockDetails) {
		
		long totalResourceLockWaitTimeMillis = 0;
		long totalResourceHoldTimeMillis = 0;
		
		StringBuilder builder = new StringBuilder();
		
		builder.append("  Resource locks:\n");
		
		for ( ApiResourceLockEntry resourceLockEntry : resourceLockEntries ) {
			
			boolean grantedButNotReleased = resourceLockEntry.wasGrantedButNotReleased();
			
			if ( showResourceLockDetails || grantedButNotReleased ) {
				builder.append("    Lock for ").append(resourceLockEntry.getLockForResourceUri().asUriString()).append('\n');
			}
			
			long timeToGrantMillis = resourceLockEntry.getWaitTimeToGrantMillis();
			totalResourceLockWaitTimeMillis += timeToGrantMillis;
			
			long holdTimeMillis = resourceLockEntry.getHoldTimeMillis();
			totalResourceHoldTimeMillis += holdTimeMillis;
			
			if ( showResourceLockDetails || grantedButNotReleased ) {
				builder.append("      Wait time to grant was ").append(ApiMonitor.getTimeSeconds(timeToGrantMillis)).append(".\n");
				builder.append("      Lock was held for ").append(ApiMonitor.getTimeSeconds(holdTimeMillis)).append(".\n");
				if ( grantedButNotReleased ) {
					builder.append("      Resource lock was granted but WAS NOT RELEASED.\n");
				}
			}
			
		}
		
		builder.append(MessageFormat.format("  Total resource lock wait time was {0}, {1} of total API time.\n",
				ApiMonitor.getTimeSeconds(totalResourceLockWaitTimeMillis),
				ApiMonitor.getPercent(totalResourceLockWaitTimeMillis, apiExecutionMillis))
		);
		
		long numberOfLocks = resourceLockEntries.size();
		// The caller invokes this only when resourceLockEntries is non-empty, so numberOfLocks is
		// at least 1 and the division is defined.
		long averageHoldTimeMillis = totalResourceHoldTimeMillis / numberOfLocks;
		builder.append(MessageFormat.format("  {0,choice,1#One resource lock was used|2#{0} resource locks were used}, total hold time {1}, average per lock {2}\n",
				numberOfLocks,
				ApiMonitor.getTimeSeconds(totalResourceHoldTimeMillis),
				ApiMonitor.getTimeSeconds(averageHoldTimeMillis))
		);
		
		
		return builder.toString();
	}

	private String getTransactionInfo(boolean detailed) {
		
		StringBuilder builder = new StringBuilder();
		
		// Called only for a non-empty list, so the choice pattern needs no zero case.
		builder.append(MessageFormat.format("  {0,choice,1#One transaction was used|2#{0} transactions were used}.\n", resourceTransactions.size()));
		
		if ( detailed ) {
			for ( ResourceTransaction transaction : resourceTransactions ) {
				builder.append(MessageFormat.format("  Transaction \"{0}\"\n    took {1}\n    with commit time of {2} with {3,choice,0#no commits|1#one commit|2#{3} commits}\n    and {4,choice,0#no resource operations|1#one resource operation|2#{4} resource operations}.\n",
						transaction.getName(),
						ApiMonitor.getTimeSeconds(transaction.getTransactionTimeMillis()),
						ApiMonitor.getTimeSeconds(transaction.getCommitTimeMillis()),
						transaction.getNumberOfCommits(),
						transaction.getNumberOfResourceOperations()
				));
			}
		}
		
		return builder.toString();
	}

	/**
	 * Lists each query's own report when details are requested. The cumulative summary is added
	 * when there are several entries or no details are shown, so a single detailed query is not
	 * reported twice.
	 */
	private String getQueryInfo(boolean showQueryDetails) {
		
		StringBuilder builder = new StringBuilder();
		
		ApiCumulativeQueryEntry cumulativeQueryEntry = new ApiCumulativeQueryEntry();
		
		for ( ApiQuerySearchEntry queryEntry : queryEntries ) {
			if ( showQueryDetails ) {
				builder.append(queryEntry.getReport(2, false));
			}
			cumulativeQueryEntry.addQuerySearchEntry(queryEntry);
		}
		
		if ( queryEntries.size() > 1 || !showQueryDetails ) {
			builder.append(cumulativeQueryEntry.getReport(2, false));
		}
		
		return builder.toString();
	}

	/**
	 * Same pattern as getQueryInfo, applied to text search entries with a search-specific
	 * cumulative entry.
	 */
	private String getSearchInfo(boolean showDetails) {
		
		StringBuilder builder = new StringBuilder();
		
		ApiCumulativeSearchEntry cumulativeSearchEntry = new ApiCumulativeSearchEntry();
		
		for ( ApiQuerySearchEntry queryEntry : searchEntries ) {
			if ( showDetails ) {
				builder.append(queryEntry.getReport(2, false));
			}
			cumulativeSearchEntry.addQuerySearchEntry(queryEntry);
		}
		
		if ( searchEntries.size() > 1 || !showDetails ) {
			builder.append(cumulativeSearchEntry.getReport(2, false));
		}
		
		return builder.toString();
	}

	void log() {
		
		Logger logger = ProductDefinitionUtils.getLogger();
		
		// Detail is chosen from the logger's level, so the same operation may log short or long
		// reports depending on configuration.
		boolean detailed = logger.isTraceEnabled() || logger.isEnabledFor(Level.ALL);
		
		// A failure is reported through PdError whatever the debug level; a success is logged only
		// when debug, trace or ALL is enabled.
		if ( throwable != null ) {
			new PdError(ErrorDefinition.PD_API_OPERATION_ERROR, getReport(detailed)).log();
		}
		else if ( logger.isDebugEnabled() || logger.isTraceEnabled() || logger.isEnabledFor(Level.ALL) ) {
			logger.debug(getReport(detailed));
		}
	}

	
	/**
	 * Accumulated across calls and merged into the parent by addStatistics; shown in the report
	 * only when above zero.
	 */
	void addCounterLockWaitTimeMillis(long waitMillis) {
		counterLockWaitTimeMillis += waitMillis;
	}

	
	void addTrsUpdateRequestAcceptTimeMillis(long waitMillis) {
		trsUpdateRequestAcceptTimeMillis += waitMillis;
	}

	
	/**
	 * Also subtracted from the total API time when the report computes API-code-only time.
	 */
	void addResourceRequestExecutorTimeMillis(long timeMillis) {
		resourceRequestExecutorTimeMillis += timeMillis;
	}
}
