package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.query.results.QueryResult;

import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.http.client.HttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.log4j.Logger;

/**
 * Provides a thread for updating the tracked resource set.
 * <p>
 * The TRS update is performed asynchronously by a separate thread. The thread
 * waits for an update request; all update requests that are queued at that
 * time are then handled together by a single TRS update.
 * </p>
 * <p>
 * This class provides a static interface used by other classes to submit a TRS
 * update request and to manage the TRS updater thread.
 * </p>
 * <p>
 * Problems are reported by logging an error instead of propagating an exception
 * to the caller.
 * </p>
 */
public final class TrackedResourceSetUpdater {
	private static Logger logger = ProductDefinitionUtils.getLogger();

	/**
	 * Maximum number of changes referenced by a TRS change log.
	 * <p>
	 * The TRS updater thread creates additional TRS change logs as necessary to
	 * satisfy this limit.
	 * </p>
	 */
	public static final int MAXIMUM_CHANGES_PER_CHANGELOG = ProductDefinitionProperties.getTrsMaximumChangesPerChangeLog();

	/**
	 * The maximum number of tracked resource members that a base references. Once
	 * the maximum is reached, a new base resource is created and used as the
	 * current base.
	 */
	public static final int MAXIMUM_MEMBERS_PER_BASE = ProductDefinitionProperties.getTrsMaximumMembersPerBase();
	
	/**
	 * The size of the queue of pending update requests. This value typically does
	 * not need to be changed.
	 */
	static final int REQUEST_QUEUE_CAPACITY = ProductDefinitionProperties.getTrsRequestQueueCapacity();

	/**
	 * Maximum TRS changes to update in one transaction. Also used as the maximum
	 * number of changes truncated by an automatic truncation.
	 */
	private static final int TRANSACTION_LIMIT = ProductDefinitionProperties.getTrsTransactionLimit();

	/**
	 * Backlog threshold for automatically truncating changes when each TRS update
	 * request takes less than a certain number of seconds.
	 * <p>
	 * If this value is less than or equal to zero then automatic truncation is
	 * turned off.
	 * </p>
	 */
	private static final int TRUNCATE_BACKLOG_THRESHOLD = ProductDefinitionProperties.getTrsTruncateBacklogThreshold();
	
	/**
	 * True if automatic truncation is enabled.
	 */
	private static final boolean TRUNCATE_ENABLED = TRUNCATE_BACKLOG_THRESHOLD > 0;

	/**
	 * Automatic truncation occurs only after an iteration with a TRS backlog no
	 * greater than {@link #TRUNCATE_BACKLOG_THRESHOLD} when each TRS update request
	 * took no more than this number of seconds.
	 */
	private static final int TRUNCATE_REQUEST_SECONDS_THRESHOLD = ProductDefinitionProperties.getTrsTruncateRequestSecondsThreshold();

	/**
	 * Backlog size at or above which an informational message about the backlog
	 * is logged.
	 */
	private static final int TRS_BACKLOG_FOR_INFO = ProductDefinitionProperties.getTrsBacklogForInfo();

	/**
	 * TRS update request duration, in milliseconds, at or above which an
	 * informational message is logged.
	 */
	private static final long TRS_REQUEST_DURATION_MILLIS_FOR_INFO = ProductDefinitionProperties.getTrsRequestDurationMillisecondsForInfo();

	/**
	 * The L suffix makes the day length a long, which keeps the multiplication by a number of days
	 * in long arithmetic.
	 */
	private static final long MILLISECONDS_PER_DAY = 24*60*60*1000L;

	/**
	 * Maximum number of threads to use when requesting resources during a TRS
	 * update. Increasing this value may improve the elapsed time of the TRS
	 * update, at the cost of corresponding increases in CPU and memory use.
	 */
	private static final int TRS_MAXIMUM_RESOURCE_REQUEST_THREADS = ProductDefinitionProperties.getTrsMaximumResourceRequestThreads();

	/*
	 * Variables used for statistics.
	 */
	private volatile static BigInteger numberOfRequestsProcessed = BigInteger.ZERO;
	private volatile static BigInteger numberOfChangesProcessed = BigInteger.ZERO;
	private volatile static BigInteger numberOfChangesTruncated = BigInteger.ZERO;
	private static LongHistory backlogHistory = new LongHistory(50);
	private static LongHistory truncateHistory = new LongHistory(50);
	private static LongHistory requestDurationHistory = new LongHistory(50);
	private static long numberOfIterations = 0;
	private static long numberOfTruncationIterations = 0;
	private static Object statisticsLock = new Object();

	private static BlockingQueue<UpdateRequest> requestQueue = new ArrayBlockingQueue<UpdateRequest>(REQUEST_QUEUE_CAPACITY);

	private volatile static UpdateRequest lastUpdateRequest = null;

	private static UpdaterThread updaterThread = null;

	static {
		/*
		 * Register the MXBean instance.
		 */
		ProductDefinitionUtils.registerMbean(TrackedResourceSetUpdater.class.getName(), new TrsInfoMXBeanImpl());
	}

	/**
	 * Starts the thread.
	 * 
	 * @throws IllegalStateException
	 *             thrown if the UpdaterThread is already running.
	 */
	public static synchronized void start() {
		// stop() resets this to null, so the updater can be started again only after a stop.
		if(updaterThread != null) {
			throw new IllegalStateException("TRS update thread is still running");
		}
		updaterThread = new UpdaterThread();
		// As a daemon, the updater does not keep the JVM alive on its own.
		updaterThread.setDaemon(true);
		updaterThread.start();
		
		/*
		 * Force a TRS update after the thread starts.
		 */
		requestTrsUpdate(false);
	}

	/**
	 * Requests that the thread stop and waits for it to stop.
	 */
	public static synchronized void stop() {
		if(updaterThread != null) {
			// The stop flag is set before the wake-up request is queued, so the thread returns
			// from take() and then sees the flag and leaves its loop.
			updaterThread.requestStop();
			requestTrsUpdate(false);
			try {
				updaterThread.join();
			} catch (InterruptedException exception) {
			}
			updaterThread = null;
		}
	}
	
	/**
	 * Reading under the class lock keeps this consistent with start, stop and forceStop.
	 */
	public static synchronized boolean isRunning() {
		if(updaterThread != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Requests that the thread perform an update only if the thread is running.
	 * <p>
	 * The request is ignored if the thread is not running.
	 * <p>
	 * The caller can specify whether the operation is synchronous, in which case it
	 * waits for the set of changes to be updated.
	 * 
	 * @param synchronous
	 *            true if the method should wait for the update to complete.
	 */
	static void requestTrsUpdate(boolean synchronous) {
		// Requests made while the updater is stopped are dropped, and a synchronous caller is not
		// made to wait.
		if(!isRunning()) {
			return;
		}
		requestTrsUpdateEvenIfTrsUpdaterNotRunning(synchronous);
	}
	
	
	/**
	 * Requests that the thread perform an update.
	 * <p>
	 * The caller can specify whether the operation is synchronous, in which case it
	 * waits for the set of changes to be updated.
	 * 
	 * @param synchronous
	 *            true if the method should wait for the update to complete.
	 */
	static void requestTrsUpdateEvenIfTrsUpdaterNotRunning(
			boolean synchronous) {
		UpdateRequest updateRequest = new UpdateRequest();
		// This is recorded before the request is queued, so waitForZeroBacklog can wait on the
		// newest request even while it is still in the queue.
		lastUpdateRequest = updateRequest;
		long startTime = System.currentTimeMillis();
		try {
			// put blocks while the queue holds REQUEST_QUEUE_CAPACITY requests, which slows
			// callers down while the updater falls behind.
			requestQueue.put(updateRequest);
			
			/*
			 * Record how long it took for the request to be accepted by the queue.
			 */
			ApiMonitor apiMonitor = ProductDefinitionUtils.getApiMonitor();
			if(apiMonitor.hasApiOperation()) {
				long acceptTime = System.currentTimeMillis() - startTime;
				apiMonitor.addTrsUpdateRequestAcceptTimeMillis(acceptTime);
			}
		} catch (InterruptedException exception) {
			/*
			 * There is no point in waiting after an interrupt.
			 */
			return;
		} catch (ProductDefinitionException exception) {
			/*
			 * ...log this problem and then continue, but of course the caller will not know
			 * about it.
			 */
			exception.log();
		}
		// A failure to record the accept time does not stop the wait, because by then the request
		// is already queued.
		if(synchronous) {
			updateRequest.waitForCompletion();
		}
	}
	
	/**
	 * Waits for the queue of update requests to be empty and for the last update
	 * request to complete, and then returns.
	 */
	public static void waitForZeroBacklog() {
		// This polls every 100 ms until the queue is empty, then waits for the last request, which
		// may still be in progress.
		while(requestQueue.peek() != null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException exception) {
			}
		}
		
		if(lastUpdateRequest != null && updaterThread != null) {
			lastUpdateRequest.waitForCompletion();
		}
	}
	
	/**
	 * Forcibly stops the thread while the thread may be processing the request.
	 */
	static synchronized void forceStop() {
		if(updaterThread != null) {
			updaterThread.requestStop();
			// Setting the flag before the interrupt matters because getUpdateRequests swallows the
			// interrupt and loops again; only the flag ends that loop.
			updaterThread.interrupt();
			try {
				updaterThread.join();
			} catch (InterruptedException exception) {
			}
			updaterThread = null;
		}
		// Requests still queued are discarded and are never marked completed.
		requestQueue.clear();
	}
	
	/**
	 * Clears all statistics.
	 */
	static void clearStatistics() {
		// The iteration counts and the request duration history are not reset here.
		synchronized(statisticsLock) {
			numberOfRequestsProcessed = BigInteger.ZERO;
			numberOfChangesProcessed = BigInteger.ZERO;
			numberOfChangesTruncated = BigInteger.ZERO;
			backlogHistory.clear();
			truncateHistory.clear();
		}
	}
	
	/**
	 * Returns the number of pending TRS update requests that have not been fully
	 * processed.
	 * 
	 * @return the pending count.
	 */
	static int getNumberOfPendingRequests() {
		return requestQueue.size();
	}
	
	/**
	 * Returns the total number of TRS update requests that have been processed.
	 * 
	 * @return the number of requests processed.
	 */
	static BigInteger getNumberOfRequestsProcessed() {
		return numberOfRequestsProcessed;
	}
	
	/**
	 * Returns the total number of TRS change resources that have been processed 
	 * (i.e. updated).
	 * 
	 * @return the number of changes processed.
	 */
	static BigInteger getNumberOfChangesProcessed() {
		return numberOfChangesProcessed;
	}
	
	/*
	 * Adds to the statistics counts. The synchronization can avoid inconsistent
	 * counts that otherwise could occasionally occur when statistics are read.
	 */
	private static void addToNumberOfRequestsProcessed(long value) {
		// Each call marks one processed iteration, which the MXBean uses as the per-iteration
		// divisor.
		synchronized(statisticsLock) {
			++numberOfIterations;
			numberOfRequestsProcessed = numberOfRequestsProcessed.add(BigInteger.valueOf(value));
		}
	}
	private static void addToNumberOfChangesProcessed(long value) {
		synchronized(statisticsLock) {
			numberOfChangesProcessed = numberOfChangesProcessed.add(BigInteger.valueOf(value));
		}
	}
	private static void addToNumberOfChangesTruncated(long value) {
		synchronized(statisticsLock) {
			numberOfChangesTruncated = numberOfChangesTruncated.add(BigInteger.valueOf(value));
		}
	}
	private static void addToBacklogHistory(int number) {
		synchronized(statisticsLock) {
			backlogHistory.add(number);
		}
	}
	private static void addToTruncateHistory(int number) {
		synchronized(statisticsLock) {
			truncateHistory.add(number);
		}
	}
	

	/**
	 * Provides a thread that updates the TRS by processing TRS change resources
	 * that have not yet been added to the TRS.
	 * <p>
	 * The thread waits for an update request to be received, takes all update
	 * requests that are queued at that point, and then updates the TRS in a
	 * manner that is independent of the number of incoming requests.
	 * </p>
	 */
	private static final class UpdaterThread extends Thread {
		private HttpClient httpClient;
		private boolean stopRequested = false;
		
		/**
		 * Constructs the thread instance.
		 */
		UpdaterThread() {
			super("Tracked resource set updater");
		}
		
		/*
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			new PdError(ErrorDefinition.TRS_UPDATER_STARTED).log();
			
			httpClient = ProductDefinitionUtils.getAdminHttpClient();
			
			// The admin HTTP context is installed once and serves every iteration of this thread.
			ThreadContext.set(new BasicHttpContext(ProductDefinitionUtils.getAdminHttpContext()));
			while(!stopRequested) {
				try {
					List<UpdateRequest> requestsForThisIteration = getUpdateRequests();
					
					if(stopRequested) {
						/*
						 * Quickly exit the loop.
						 */
						break;
					}
					
					int numberOfRequests = requestsForThisIteration.size();
					logger.trace(MessageFormat.format("{0,choice,1#One update request|2#{0} update requests} received.", numberOfRequests));
					// The backlog size is measured before this iteration's changes are added to
					// the TRS. Requests are marked completed only after that processing, so a
					// synchronous caller resumes after its changes are committed.
					int backlogSize = processTrsBacklog(numberOfRequests);
					int maxRequestDuration = completeUpdateRequests(requestsForThisIteration);
					
					/*
					 * Perform automatic truncation if enabled, and if the TRS is not too far behind.
					 */
					if(TRUNCATE_ENABLED && backlogSize > 0 && backlogSize <= TRUNCATE_BACKLOG_THRESHOLD && maxRequestDuration <= TRUNCATE_REQUEST_SECONDS_THRESHOLD) {
						performAutomaticTruncation();
					}
				} catch (ProductDefinitionException exception) {
					// A failed iteration is logged, and the loop waits for the next request.
					exception.log();
				} catch(Throwable throwable) {
					/*
					 * Avoid stopping the TRS updater thread because of unexpected and unhandled
					 * errors, but do log it.
					 */
					String message = new StringBuilder().append("TRS UpdaterThread caught an unhandled runtime exception:\n").append(ProductDefinitionUtils.getStackTrace(throwable)).toString();
					// Catching Throwable keeps one unexpected error from ending the updater
					// thread.
					new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, message).log();
				}
			}
			new PdError(ErrorDefinition.TRS_UPDATER_STOPPED).log();
		}
		
		/**
		 * Completes the specified TRS update requests and returns the duration of the
		 * request that took the longest number of whole seconds.
		 * 
		 * @param requests
		 *            list of requests.
		 * 
		 * @return the duration of the request that took the longest, in integer
		 *         seconds.
		 */
		private int completeUpdateRequests(List<UpdateRequest> requests) {
			int maxDuration = 0;
			for(UpdateRequest request : requests) {
				int duration = request.setCompleted();
				if(duration > maxDuration) {
					maxDuration = duration;
				}
			}
			return maxDuration;
		}
		
		/**
		 * Requests that the thread stop.
		 */
		void requestStop() {
			stopRequested = true;
		}
		
		/**
		 * Returns a list of one or more tracked resource set update requests.
		 * <p>
		 * The call waits for an update request to be received. Then all further update
		 * requests that are available are retrieved and returned as well. If a stop
		 * has been requested, an empty list may be returned. This allows the TRS
		 * updater thread to shutdown gracefully.
		 * </p>
		 * 
		 * @return the list of requests.
		 */
		private List<UpdateRequest> getUpdateRequests() {
			List<UpdateRequest> updateRequests = new ArrayList<UpdateRequest>();
			// take() blocks until one request arrives. poll() then drains whatever else is already
			// queued without blocking, so the whole batch is handled by one TRS update. An
			// interrupt only repeats the wait unless a stop was requested.
			while(updateRequests.isEmpty() && !stopRequested) {
				try {
					UpdateRequest updateRequest = requestQueue.take();
					while(updateRequest != null && !stopRequested) {
						updateRequests.add(updateRequest);
						updateRequest = requestQueue.poll();
					}
				} catch (InterruptedException exception) {
				}
			}
			return updateRequests;
		}
		
		/**
		 * Processes the outstanding TRS backlog by adding the TRS changes in the
		 * backlog to the TRS, one transaction at a time.
		 * <p>
		 * The TRS is locked for the duration of this method.
		 * </p>
		 * 
		 * @param numberOfRequestsThisIteration
		 *            the number of TRS update requests to satisfy in this iteration of
		 *            the work loop.
		 * 
		 * @return the size of the TRS backlog.
		 * @throws ProductDefinitionException
		 */
		private int processTrsBacklog(int numberOfRequestsThisIteration)
				throws ProductDefinitionException {
			UriLock lockResource = null;
			ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperationWithoutVvc(httpClient, "processTrsBacklog", null);
			int backlogSize = 0;
			try {
				lockResource = LockUtils.grantLock(TrackedResourceSetResource.getBuiltInTrackedResourceSetUri());
				
				TrackedResourceSetResource trsResource = TrackedResourceSetResource.getBuiltInTrackedResourceSet();
		
				List<Uri> trsChangeUris = QueryUtils.queryTrsChangeBacklog();
				backlogSize = trsChangeUris.size();
				if(backlogSize >= TRS_BACKLOG_FOR_INFO) {
					new PdError(ErrorDefinition.TRS_BACKLOG, Arrays.asList(backlogSize)).log();
				}
				addToBacklogHistory(backlogSize);
				logger.trace(MessageFormat.format("TRS backlog {0,choice,0#is empty|1#has one change|2#has {0} changes}.", backlogSize));
				
				if(backlogSize > 0) {
					/*
					 * Use one transaction for each group of no more than the maximum transaction
					 * size.
					 */
					for(List<Uri> trsChangeList : Uri.splitCollection(trsChangeUris, TRANSACTION_LIMIT)) {
						updateTrs(trsResource, trsChangeList);
						addToNumberOfChangesProcessed(trsChangeList.size());
					}
				}
				// Increment the number of requests so it represents the number
				// of TRS update requests received over the lifetime of the
				// thread, not just the active part where a ResourceTransaction
				// was performed.
				addToNumberOfRequestsProcessed(numberOfRequestsThisIteration);
				
				apiMonitor.setResultMessage(MessageFormat.format("The TRS backlog size was {0}.\n{1,choice,1#One update request was received|2#{1} update requests were received}."
						+ "\nA total of {2,choice,0#0 update requests have|1#one update request has|2#{2} update requests have} been processed.\n"
						+ "A total of {3,choice,0#0 change resources have|1#1 change resource has|2#{3} change resources have} been updated.",
						backlogSize, numberOfRequestsThisIteration, numberOfRequestsProcessed, numberOfChangesProcessed));
				
				return backlogSize;
			} catch (ProductDefinitionException exception) {
				exception.log();
				apiMonitor.setThrowable(exception);
				throw exception;
			} catch (Throwable throwable) {
				apiMonitor.setThrowable(throwable);
				// Other failures are wrapped so the run loop receives a
				// ProductDefinitionException.
				throw new ProductDefinitionInternalException(throwable);
			} finally {
				// The TRS lock is released whether the backlog was processed or not.
				if(lockResource != null) {
					LockUtils.releaseLock(lockResource);
				}
				ProductDefinitionUtils.finalizeApiOperation();
				apiMonitor.clear();
			}
		}

		/**
		 * Processes the TRS change resources specified and adds them to the TRS.
		 * <p>
		 * TRS order values are allocated, the changes are removed from the backlog and
		 * added to the most recent TRS change log, and new TRS change logs are created
		 * as needed. All updates are committed in a single ResourceTransaction.
		 * </p>
		 * <p>
		 * Assumes that the TRS is locked. The TRS remains locked for the duration of
		 * this method.
		 * </p>
		 * 
		 * @param trsResource
		 *            the TRS resource.
		 * @param trsChangeUris
		 *            list of TRS change URIs.
		 * 
		 * @throws ProductDefinitionException
		 */
		private void updateTrs(TrackedResourceSetResource trsResource, List<Uri> trsChangeUris)
				throws ProductDefinitionException {
			/*
			 * Use additional threads for the resource requests in order to reduce elapsed
			 * time. Just one thread is used when there are very few changes.
			 */
			int numberOfThreads = 1 + (TRS_MAXIMUM_RESOURCE_REQUEST_THREADS*trsChangeUris.size() / TRANSACTION_LIMIT);
			// The product is taken before the integer division. With 8 threads and a transaction
			// limit of 500, a group of 100 changes gives 1 + 800/500 = 2 threads. A full group of
			// 500 gives 1 + 8 = 9, which this cap reduces to 8.
			if(numberOfThreads > TRS_MAXIMUM_RESOURCE_REQUEST_THREADS) {
				numberOfThreads = TRS_MAXIMUM_RESOURCE_REQUEST_THREADS;
			}
			ResourceCache resourceCache = new ResourceCache();
			ResourceRequestExecutor.getResources(trsChangeUris, resourceCache, numberOfThreads);
			List<TrsChangeResource> trsChanges = new ArrayList<TrsChangeResource>();
			for(Uri trsChangeUri : trsChangeUris) {
				trsChanges.add(resourceCache.getResource(trsChangeUri, TrsChangeResource.class));
			}
			
			ResourceTransaction transaction = new ResourceTransaction("Update TRS change backlog");

			try {
				List<AbstractResourceRequest> requests = new ArrayList<AbstractResourceRequest>();
				
				Set<TrsChangeLogResource> trsChangeLogResources = new HashSet<TrsChangeLogResource>();
				Uri mostRecentChangeLogUri = trsResource.getMostRecentChangeLog();
				logger.trace(new StringBuilder().append("TrackedResourceSetUpdater.updateTrs: TRS mostRecentChangeLogUri=").append(mostRecentChangeLogUri).toString());
				TrsChangeLogResource currentTrsChangeLogResource = null;
				List<Uri> changeUrisInCurrentChangeLog = Collections.emptyList();
				boolean trsHasChanged = false;
				
				for(TrsChangeResource trsChangeResource : trsChanges) {
					// A change that left the backlog after the query ran is neither given an order
					// nor saved.
					if(!trsChangeResource.isInTrsBacklog()) {
						/*
						 * The change was found by the backlog query but is no longer marked as being
						 * in the backlog, so it is skipped.
						 */
						logger.trace(new StringBuilder().append("TrackedResourceSetUpdater.updateTrs: change ").append(trsChangeResource.getFrontsideUriForErrorReporting()).append(" was found by a query but is not in the TRS backlog. It will be ignored.").toString());
						continue;
					}
					Uri trsChangeResourceUri = trsChangeResource.getFrontsideUri();

					// Order values are allocated in query order and only for changes still in the
					// backlog, so skipped changes take no order value.
					trsChangeResource.setTrsOrder(allocateTrsOrder(trsResource));
					/*
					 * Remove the in-backlog flag because the TRS change is about to be added to the
					 * TRS.
					 */
					trsChangeResource.clearInTrsBacklog();
					/*
					 * Save the change to the TRS change resource.
					 */
					requests.add(new UpdateResourceRequest(trsChangeResource, transaction, null));
					
					/* 
					 * Most recent TRS change log, if any. This could be a new one if an earlier 
					 * change in this transaction set a new most recent change log in memory.
					 */
					trsHasChanged = true;
					// Both null and the nil URI mean the TRS has no change log yet.
					if(mostRecentChangeLogUri != null && !mostRecentChangeLogUri.equals(RdfConstants.RDF_NIL)) {
						if(currentTrsChangeLogResource == null) {
							/*
							 * Existing trs change log resource to which the new TRS change is to be added.
							 */
							currentTrsChangeLogResource = ResourceUtils.getResource(mostRecentChangeLogUri, TrsChangeLogResource.class);
							// The current change log is read from the store once per transaction;
							// after that, its in-memory list is what is checked and extended.
							changeUrisInCurrentChangeLog = currentTrsChangeLogResource.getTrsChangeUris();
						}
							
						/*
						 * More members are possible in the current TRS change log...
						 */
						if(changeUrisInCurrentChangeLog.size() < MAXIMUM_CHANGES_PER_CHANGELOG) {
							/*
							 * Add a trsChange member to the current TrsChangeLogResource.
							 */
							changeUrisInCurrentChangeLog = currentTrsChangeLogResource.insertTrsChangeUri(trsChangeResourceUri);
							trsChangeLogResources.add(currentTrsChangeLogResource);
						}
						// ... a new TRS change log has to be created.
						else {
							// A new change log links back to the previous one. The previous log
							// links forward to it, and both are written in this transaction.
							TrsChangeLogResource newChangeLog = new TrsChangeLogResource();
							CounterResource.allocateIdForResource(newChangeLog);
							// Set the previous link for the new TrsChangeLogResource.
							newChangeLog.setPreviousChangeLog(mostRecentChangeLogUri);
							trsChangeLogResources.add(newChangeLog);
							Uri newChangeLogUri = newChangeLog.getFrontsideUri();
							
							/*
							 * Succeed the current change log, if any, with the newly allocated one.
							 */
							mostRecentChangeLogUri = newChangeLogUri;
							if(currentTrsChangeLogResource != null) {
								currentTrsChangeLogResource.setNextLaterChangeLog(newChangeLogUri);
								trsChangeLogResources.add(currentTrsChangeLogResource);
							}
							
							currentTrsChangeLogResource = newChangeLog;
							changeUrisInCurrentChangeLog = currentTrsChangeLogResource.insertTrsChangeUri(trsChangeResourceUri);
						}
					}
					// ...the TRS has no change log yet, so allocate a new TRS change log resource.
					else {
						// The first change log of the TRS is also recorded as its oldest change
						// log.
						currentTrsChangeLogResource = new TrsChangeLogResource();
						CounterResource.allocateIdForResource(currentTrsChangeLogResource);

						mostRecentChangeLogUri = currentTrsChangeLogResource.getFrontsideUri();
						changeUrisInCurrentChangeLog = currentTrsChangeLogResource.insertTrsChangeUri(trsChangeResourceUri);
						trsChangeLogResources.add(currentTrsChangeLogResource);
						/* set the newly allocated change log as the oldest change log of the TRS */
						trsResource.setOldestChangeLogUri(mostRecentChangeLogUri);
					}
				}
	
				// When every change was skipped, no resources are written, but the empty
				// transaction is still committed.
				if(trsHasChanged) {
					/* Submit the create or update request for the TrsChangeLogResource resource(s). */
					for(TrsChangeLogResource trsChangeLogResource : trsChangeLogResources) {
						if(trsChangeLogResource.resourceExists()) {
							requests.add(new UpdateResourceRequest(trsChangeLogResource, transaction, null));
						} else {
							requests.add(new CreateResourceRequest(trsChangeLogResource, transaction, null));
						}
					}
					/* Record the most recent TrsChangeLog (the one that was added to or created and added to) */
					if(currentTrsChangeLogResource == null) {
						// This cannot be null once at least one change was added, because every
						// branch above assigns the current change log.
						throw new IllegalStateException("null currentTrsChangeLogResource");
					}
					trsResource.setMostRecentChangeLog(currentTrsChangeLogResource.getFrontsideUri());
					
					/* Submit the update request for the TrsResource resource. */
					requests.add(new UpdateResourceRequest(trsResource, transaction, null));
	
					ResourceRequestExecutor.executeResourceRequests(requests, numberOfThreads);
				}
				
				transaction.commit();
			} catch(ProductDefinitionException exception) {
				// rollbackAndAbort returns the exception to throw, so the transaction is rolled
				// back before the failure reaches the caller.
				throw transaction.rollbackAndAbort(exception);
			} catch (ResourceTransaction.CommitFailedException exception) {
				throw transaction.rollbackAndAbort(exception, 0);
			} finally {
				transaction.close();
			}
		}
		
		/**
		 * Allocates or increments a TRS order value as a way to track ordering of
		 * changes to tracked resources.
		 * <p>
		 * Assumes that the TRS resource lock is held.
		 * </p>
		 * 
		 * @param trsResource
		 *            the TRS resource.
		 * 
		 * @return the allocated order value.
		 * @throws ProductDefinitionException
		 */
		private BigInteger allocateTrsOrder(TrackedResourceSetResource trsResource)
				throws ProductDefinitionException {
			// Each call raises the stored last order by one. If the last order is 41, this returns
			// 42 and stores 42. A TRS without a last order starts counting from the TRS change
			// counter.
			BigInteger lastTrsOrder = trsResource.getLastTrsOrder();
			if(lastTrsOrder == null) {
				/*
				 * The TRS has no last order value yet, so start from the TRS change counter.
				 */
				CounterResource counterResource = ResourceUtils.getResource(CounterResource.getBuiltInCounterFrontsideUri(), CounterResource.class);
				lastTrsOrder = counterResource.getCounter(RdfConstants.PD_EXT_COUNTER_TRS_CHANGE);
			}
			BigInteger nextTrsOrder = lastTrsOrder.add(BigInteger.ONE);
			trsResource.setLastTrsOrder(nextTrsOrder);
			return nextTrsOrder;
		}
		
		/**
		 * Performs automatic truncation as a background operation.
		 * <p>
		 * Any exceptions are logged. Because the operation occurs asynchronously, a
		 * failure does not stop the TRS updater.
		 * </p>
		 * 
		 * @throws ProductDefinitionException
		 */
		private void performAutomaticTruncation() throws ProductDefinitionException {
			numberOfTruncationIterations++;
			
			UriLock lockResource = null;
			ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperationWithoutVvc(httpClient, "performAutomaticTruncation", null);
			try {
				/*
				 * Acquire the TRS lock in order to block any changes to the TRS while this
				 * method truncates the TRS.
				 */
				lockResource = LockUtils.grantLock(TrackedResourceSetResource.getBuiltInTrackedResourceSetUri());
				TrackedResourceSetResource trs = TrackedResourceSetResource.getBuiltInTrackedResourceSet();
				
				// Days are multiplied as a long, so 30 days gives 2,592,000,000 ms, which exceeds
				// the int range. With 7 days, the cutoff is now minus 604,800,000 ms.
				Date cutoffDate = new Date(System.currentTimeMillis() - ProductDefinitionProperties.getTrsTruncateAfterDays()*MILLISECONDS_PER_DAY);
				// Each automatic truncation removes at most one transaction's worth of changes.
				TrackedResourceSetUpdater.truncateTrs(trs, cutoffDate, TRANSACTION_LIMIT, MAXIMUM_MEMBERS_PER_BASE);
			} catch (ProductDefinitionException exception) {
				/*
				 * Log the exception but don't let it stop the TRS updater loop.
				 */
				exception.log();
				apiMonitor.setThrowable(exception);
			} catch(Throwable throwable) {
				/*
				 * Avoid stopping the TRS updater thread because of unexpected and unhandled
				 * runtime exceptions, but do log it.
				 */
				String message = new StringBuilder().append("TRS UpdaterThread.performAutomaticTruncation caught an unhandled runtime exception:\n").append(ProductDefinitionUtils.getStackTrace(throwable)).toString();
				PdError pdError = new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, message);
				pdError.log();
				apiMonitor.setThrowable(new ProductDefinitionInternalException(pdError));
			} finally {
				if(lockResource != null) {
					LockUtils.releaseLock(lockResource);
				}
				ProductDefinitionUtils.finalizeApiOperation();
				apiMonitor.clear();
			}
		}
	}
	

	/**
	 * Gets TRS changes occurring at or before a cutoff date, together with the
	 * change logs that contain them.
	 * 
	 * @param cutoffDate
	 *            cutoff date of change resources to be returned.
	 * @param limit
	 *            maximum number of values to return in the returned map.
	 * 
	 * @return the TRS change URIs mapped to the URIs of their change logs, in the
	 *         order returned by the query.
	 * @throws ProductDefinitionException
	 */
	static Map<Uri, Uri> queryChangesToBeCutoff(Date cutoffDate, int limit)
			throws ProductDefinitionException {
		/*
		 * The LinkedHashMap preserves the order of the query results.
		 */
		Map<Uri, Uri> changesMap = new LinkedHashMap<Uri, Uri>();
		
		Map<String,Object> queryArguments = new HashMap<String,Object>();
		queryArguments.put("trsChange", new SparqlVariable("trsChange"));
		queryArguments.put("trsChangeLog", new SparqlVariable("trsChangeLog"));
		queryArguments.put("cutoffDate", cutoffDate);
		queryArguments.put("limit", limit);
		
		List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(SparqlQuery.TRS_CHANGES_FOR_CUTOFF, queryArguments);
		for(QueryResult queryResult : queryResults) {
			Map<String,QueryResult.Binding> bindings = queryResult.getBindings();
			Uri changeUri = new Uri(bindings.get("trsChange").getValue());
			Uri changeLogUri = new Uri(bindings.get("trsChangeLog").getValue());
			changesMap.put(changeUri, changeLogUri);
		}
		return changesMap;
	}
	
	/**
	 * Returns the URIs of TRS bases referencing a specified tracked resource
	 * URI.
	 * 
	 * @param uri
	 *            tracked resource URI.
	 * @return the set of TRS base URIs referencing the tracked resource.
	 * @throws ProductDefinitionException
	 *             thrown in case of an error.
	 */
	static Set<Uri> queryBasesForResource(Uri uri)
			throws ProductDefinitionException {
		Set<Uri> baseUris = new HashSet<Uri>();
		
		Map<String,Object> queryArguments = new HashMap<String,Object>();
		queryArguments.put("uri", uri);
		queryArguments.put("trsResource", new SparqlVariable("trsResource"));
		List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(SparqlQuery.TRS_BASE_FOR_TRACKED_RESOURCE, queryArguments);
		for(QueryResult queryResult : queryResults) {
			Uri baseUri = new Uri(queryResult.getBindings().get("trsResource").getValue());
			baseUris.add(baseUri);
		}
		return baseUris;
	}
	
	/**
	 * Returns the URI of a TRS resource referencing a specified TRS change log URI.
	 * 
	 * @param changeLogUri
	 *            TRS change log URI.
	 * @return the URI of the TRS resource referencing the TRS change log.
	 * @throws ProductDefinitionException
	 *             thrown if zero or more than one URI is found.
	 */
	static Uri queryTrsResourceReferencingChangeLog(Uri changeLogUri)
			throws ProductDefinitionException {
		Set<Uri> uris = new HashSet<Uri>();
		
		Map<String,Object> queryArguments = new HashMap<String,Object>();
		queryArguments.put("uri", changeLogUri);
		queryArguments.put("trsResource", new SparqlVariable("trsResource"));
		List<QueryResult> queryResults = ProductDefinitionUtils.executeSparqlSelectQuery(SparqlQuery.TRS_RESOURCE_REFERENCING_CHANGELOG, queryArguments);
		for(QueryResult queryResult : queryResults) {
			Uri baseUri = new Uri(queryResult.getBindings().get("trsResource").getValue());
			uris.add(baseUri);
		}
		// Exactly one referencing resource is accepted; both zero and several are reported as
		// internal errors.
		switch(uris.size()) {
		case 0:
			throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, MessageFormat.format("The changelog at {0} is not referenced by any TRS resource.", changeLogUri.asUriString())));
		case 1:
			return uris.iterator().next();
		default:
			throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, MessageFormat.format("The changelog at {0} is referenced by {1} TRS resources: {2}",
					changeLogUri.asUriString(), uris.size(), uris.toString())));
		}
	}
	
	/**
	 * Truncates the TRS by removing TRS changes that occurred at or before the
	 * current time.
	 * <p>
	 * The TRS resource is locked for the duration of the truncation.
	 * </p>
	 * 
	 * @param httpClient
	 *            the HttpClient to be used.
	 * @param limit
	 *            maximum number of TRS change resources to be truncated.
	 * 
	 * @throws ProductDefinitionException
	 */
	public static void truncateTrs(HttpClient httpClient, int limit)
			throws ProductDefinitionException {
		ApiMonitor apiMonitor = ProductDefinitionUtils.startApiOperationWithoutVvc(httpClient, "completelyTruncateTrs", null);
		UriLock lockResource = null;
		
		try {
			lockResource = LockUtils.grantLock(TrackedResourceSetResource.getBuiltInTrackedResourceSetUri());
			TrackedResourceSetResource trs = TrackedResourceSetResource.getBuiltInTrackedResourceSet();

			// A cutoff of now makes every change up to now eligible, limited only by the limit
			// argument.
			int numberOfChanges = TrackedResourceSetUpdater.truncateTrs(trs, new Date(), limit, MAXIMUM_MEMBERS_PER_BASE);
			apiMonitor.setResultMessage(MessageFormat.format("{0,choice,0#No changes were truncated|1#One change was truncated|2#{0} changes were truncated}.", numberOfChanges));
		} catch (ProductDefinitionException exception) {
			// Failures are logged and recorded on the monitor instead of being thrown to the
			// caller.
			exception.log();
			apiMonitor.setThrowable(exception);
		} finally {
			if(lockResource != null) {
				LockUtils.releaseLock(lockResource);
			}
			ProductDefinitionUtils.finalizeApiOperation();
		}
	}
		
	/**
	 * Truncates a tracked resource set at a specified point in time.
	 * 
	 * @param trs
	 *            the tracked resource set to be truncated.
	 * @param cutoffDate
	 *            cutoff date.
	 * @param limit
	 *            maximum number of TRS changes to be truncated.
	 * @param maxBaseSize
	 *            maximum number of TRS members that a TRS base can reference.
	 * 
	 * @return the number of TRS changes truncated.
	 * @throws ProductDefinitionException
	 *             thrown in case of an error.
	 */
	static int truncateTrs(TrackedResourceSetResource trs, Date cutoffDate, int limit, int maxBaseSize)
			throws ProductDefinitionException {
		/*
		 * Find TRS changes at or before the cutoff date, in the order returned by the
		 * query.
		 */
		Map<Uri,Uri> trsChanges = queryChangesToBeCutoff(cutoffDate, limit);
		// Every truncation run is recorded in the history, including runs that find nothing.
		addToTruncateHistory(trsChanges.size());

		Logger logger = ProductDefinitionUtils.getLogger();
		logger.trace(MessageFormat.format("truncateTrs found {0,choice,0#no changes|1#one change|2#{0} changes to truncate.}", trsChanges.size()));
		/*
		 * End if no TRS changes were retrieved by the query.
		 */
		if(trsChanges.isEmpty()) {
			return 0;
		}
		
		/* Resources fetched for use in this method. */
		ResourceCache resourceCache = new ResourceCache(false);
		Set<AbstractPdRdfResource> resourcesToBeCreatedOrUpdated = new HashSet<AbstractPdRdfResource>();
		Set<AbstractPdRdfResource> resourcesToBeDeleted = new HashSet<AbstractPdRdfResource>();

		/* TRS base resource containing TRS members */
		resourcesToBeCreatedOrUpdated.add(trs);
		// When the TRS has no base yet, one is allocated, cached and linked here. Later lookups of
		// the last base rely on finding it in the cache, and it is created along with the other
		// requests.
		Uri lastBaseUri = trs.getLastBase();
		if(lastBaseUri == null) {
			TrsBaseResource lastBase = new TrsBaseResource();
			/*
			 * Allocate a URI for the last base; it is created with the other requests below.
			 */
			CounterResource.allocateIdForResource(lastBase);
			lastBaseUri = lastBase.getFrontsideUri();
			resourceCache.addResource(lastBase);
			trs.setLastBase(lastBaseUri);
			resourcesToBeCreatedOrUpdated.add(lastBase);
		} else {
			// The last base, the changes and their change logs are preloaded so the loop and
			// determineCutOffEvent can read them from the cache.
			ResourceUtils.getResources(Collections.singleton(lastBaseUri), TrsBaseResource.class, resourceCache);
		}
		ResourceUtils.getResources(trsChanges.keySet(), TrsChangeResource.class, resourceCache);
		/*
		 * Several changes may share a change log, so the change logs are placed in a
		 * set to eliminate duplicates.
		 */
		ResourceUtils.getResources(new HashSet<Uri>(trsChanges.values()), TrsChangeLogResource.class, resourceCache);
		
		/*
		 * Find the TRS cutoff event.
		 */
		Uri cutoffEventUri = determineCutOffEvent(trsChanges, resourceCache, trs);
		
		/*
		 * Process the TRS changes in order. Create new TRS base resources as
		 * needed and update the TRS with the new last base, if any.
		 */
		for(Map.Entry<Uri,Uri> entry : trsChanges.entrySet()) {
			TrsChangeResource trsChange = resourceCache.getResource(entry.getKey(), TrsChangeResource.class);
			logger.trace(MessageFormat.format("truncateTrs: processing TRS change at {0}", trsChange.getFrontsideUri()));
			TrsChangeLogResource trsChangeLog = resourceCache.getResource(entry.getValue(), TrsChangeLogResource.class);
			/*
			 * Handle the change's cutoff by updating a TRS base if the change was a creation
			 * change.
			 */
			if(trsChange instanceof TrsChangeCreationResource) {
				truncateCreation(trs, trsChange, trsChangeLog, resourceCache, maxBaseSize, resourcesToBeCreatedOrUpdated);
			}
			/*
			 * Handle the change's cutoff by updating any TRS bases that contain the URI of
			 * the tracked resource.
			 */
			else if(trsChange instanceof TrsChangeDeletionResource) {
				truncateDeletion(trs, trsChange, trsChangeLog, resourceCache, resourcesToBeCreatedOrUpdated);
			}
			// Otherwise ignore the change, such as a modification event.

			/*
			 * Remove the change from its change log.
			 */
			trsChangeLog.removeTrsChangeUri(trsChange.getFrontsideUri());
			/*
			 * If the change log is now empty then it can be deleted. However, the TRS or
			 * another change log might still reference it, so a query is needed to find
			 * the referencing resource.
			 */
			if(trsChangeLog.getTrsChangeUris().isEmpty()) {
				Uri referencingUri = queryTrsResourceReferencingChangeLog(trsChangeLog.getFrontsideUri());
				Uri previousChangeLogUri = trsChangeLog.getPreviousChangeLog();
				if(previousChangeLogUri == null) {
					/*
					 * Set the URI to the nil URI, where a null value implicitly means the nil URI
					 * in any case.
					 */
					previousChangeLogUri = RdfConstants.RDF_NIL;
				}

				/*
				 * If the TRS references the change log, its most recent change log becomes the
				 * previous change log. Otherwise the referencing change log is loaded into the
				 * cache.
				 */
				if(referencingUri.equals(trs.getFrontsideUri())) {
					// When the TRS is the referencing resource, the empty change log is unlinked
					// by pointing the TRS at the previous change log. Nil is used when there is
					// none.
					trs.setMostRecentChangeLog(previousChangeLogUri);
				}
				else {
					TrsChangeLogResource laterChangeLog = resourceCache.getResource(referencingUri, TrsChangeLogResource.class);
					if(laterChangeLog == null) {
						laterChangeLog = ResourceUtils.getResource(referencingUri, TrsChangeLogResource.class);
						resourceCache.addResource(laterChangeLog);
					}
					laterChangeLog.setPreviousChangeLog(previousChangeLogUri);
					resourcesToBeCreatedOrUpdated.add(laterChangeLog);
				}
				resourcesToBeDeleted.add(trsChangeLog);
				logger.trace(MessageFormat.format("truncateTrs: The change log at {0} is now empty and will be deleted.", trsChangeLog.getFrontsideUri()));
			}
			else {
				/*
				 * Add the modified change log to the set of resources batch updated at the end of
				 * this method.
				 */
				resourcesToBeCreatedOrUpdated.add(trsChangeLog);
			}
		}
		
		/*
		 * Set the cutoff event property in the last base, even if cutoffEventUri is nil.
		 */
		TrsBaseResource lastBase = resourceCache.getResource(trs.getLastBase(), TrsBaseResource.class);
		// The cutoff event goes on the base that is last after all creations in this run, because
		// truncateCreation may have replaced the last base. Nil is also stored, meaning nothing
		// older remains.
		lastBase.setCutoffEvent(cutoffEventUri);

		// Remove any deleted resources from the update set
		resourcesToBeCreatedOrUpdated.removeAll(resourcesToBeDeleted);
		
		/*
		 * Collect the update and creation requests, then execute them together with
		 * the deletion requests.
		 */
		ResourceTransaction transaction = new ResourceTransaction("truncate TRS");
		List<AbstractResourceRequest> requests = new ArrayList<AbstractResourceRequest>();
		// resourceExists decides between create and update, so bases allocated during this run are
		// created and existing resources are updated.
		for(AbstractPdRdfResource resource : resourcesToBeCreatedOrUpdated) {
			if(resource.resourceExists()) {
				requests.add(new UpdateResourceRequest(resource, transaction, null));
			}
			else {
				requests.add(new CreateResourceRequest(resource, transaction, null));
			}
		}
		
		/*
		 * Add the deletion requests, which belong to the same transaction. 
		 */
		for(AbstractPdRdfResource resource : resourcesToBeDeleted) {
			requests.add(new DeleteResourceRequest(resource, transaction, null, false));
		}
		try {
			ProductDefinitionUtils.executeResourceRequests(requests);
			
			/*
			 * Commit the transaction.
			 */
			transaction.commit();
			// The truncation count is added only after a successful commit.
			addToNumberOfChangesTruncated(trsChanges.size());
		} catch(ProductDefinitionException exception) {
			throw transaction.rollbackAndAbort(exception);
		} catch (ResourceTransaction.CommitFailedException exception) {
			throw transaction.rollbackAndAbort(exception, 0);
		} finally {
			transaction.close();
		}
		
		return trsChanges.size();
	}

	/**
	 * Finds the new cutoff event for the changes being truncated.
	 * <p>
	 * If the newest change to be truncated is not the first change in its change
	 * log, the change just prior to it in that change log is the new cutoff event.
	 * Otherwise, if the change log is referenced by the TRS, the cutoff event is the
	 * nil URI; else the last change in the referencing change log is the cutoff
	 * event.
	 * </p>
	 * <p>
	 * This method assumes that there is at least one change to be truncated.
	 * </p>
	 * 
	 * @param trsChanges
	 *            URIs of the changes to be truncated, mapped to the URIs of their
	 *            change logs.
	 * @param resourceCache
	 *            cache containing the change logs of the changes.
	 * @param trs
	 *            the TRS resource.
	 * 
	 * @return the URI of the change marked as a cutoff event.
	 * @throws ProductDefinitionException
	 *             thrown if an exceptional condition occurs, such as a missing or
	 *             multiple TRS resource reference to an expected change log.
	 */
	static Uri determineCutOffEvent(Map<Uri,Uri> trsChanges, ResourceCache resourceCache, TrackedResourceSetResource trs)
			throws ProductDefinitionException {
		/*
		 * Because trsChanges is a LinkedHashMap, the last key is the newest change to
		 * be truncated.
		 */
		List<Uri> trsChangeUris = new ArrayList<Uri>(trsChanges.keySet());
		// The list is never empty here, because truncateTrs returns early when the query finds no
		// changes; an empty map would make this index -1 and throw.
		Uri newestChangeToBeTruncatedUri = trsChangeUris.get(trsChangeUris.size()-1);
		Uri changeLogUri = trsChanges.get(newestChangeToBeTruncatedUri);
		TrsChangeLogResource trsChangeLog = resourceCache.getResource(changeLogUri, TrsChangeLogResource.class);
		/*
		 * Find the position of the newest truncated change in its change log.
		 */
		trsChangeUris = trsChangeLog.getTrsChangeUris();
		int index = trsChangeUris.indexOf(newestChangeToBeTruncatedUri);
		if(index < 0) {
			throw new IllegalStateException(MessageFormat.format("The TRS change log at {0} does not contain the change at {1}.", changeLogUri, newestChangeToBeTruncatedUri));
		}
		// With a change log holding [c1, c2, c3] and c2 as the newest truncated change, index is 1
		// and c1 becomes the cutoff event.
		if(index > 0) {
			/* The change URI prior to the change being truncated is the cutoff event. */
			return trsChangeUris.get(index-1);
		}
		else {
			/*
			 * The newest cutoff change is the first change in its change log, so the
			 * cutoff event is determined by the resource referencing the change log.
			 */
			Uri laterUri = queryTrsResourceReferencingChangeLog(changeLogUri);
			if(laterUri == null) {
				throw new IllegalStateException(MessageFormat.format("There is no TRS referencing the change log at {0}.", changeLogUri));
			}
			// When the TRS itself references the change log, no earlier change remains, so the
			// cutoff event is the nil URI.
			if(laterUri.equals(trs.getFrontsideUri())) {
				return RdfConstants.RDF_NIL;
			}
			else {
				/*
				 * The referencing resource is a later change log; its last change is the
				 * cutoff event.
				 */
				TrsChangeLogResource laterChangeLog = ResourceUtils.getResource(laterUri, TrsChangeLogResource.class);
				trsChangeUris = laterChangeLog.getTrsChangeUris();
				return trsChangeUris.get(trsChangeUris.size()-1);
			}
		}
	}

	/**
	 * Truncates a tracked resource creation change.
	 *
	 * @param trs
	 * 			the TrsResource whose state was changed by the truncation effort.
	 * @param trsChange
	 * 			a creation change to be truncated.
	 * @param trsChangeLog
	 *            the TRS change log referenced by the change.
	 * @param resourceCache
	 *            the cache of TRS base resources used by the calling method.
	 * @param maxBaseSize
	 *            the maximum number of members per base.
	 *            
	 * @param resourcesToBeCreatedOrUpdated
	 * 			the set of resources marked to be created or updated.
	 */
	private static void truncateCreation(TrackedResourceSetResource trs, TrsChangeResource trsChange, TrsChangeLogResource trsChangeLog,
			ResourceCache resourceCache, int maxBaseSize, Set<AbstractPdRdfResource> resourcesToBeCreatedOrUpdated)
					throws ProductDefinitionException {		
		Logger logger = ProductDefinitionUtils.getLogger();

		/*
		 * The tracked resource is added to the last TRS base.
		 */
		TrsBaseResource lastBase = resourceCache.getResource(trs.getLastBase(), TrsBaseResource.class);
		resourcesToBeCreatedOrUpdated.add(lastBase);
		/*
		 * If we have reached the maximum size, remove the cutoff event from the current
		 * base, create a new base, change the TRS to reference the new base, and then
		 * add the tracked resource URI as the first member.
		 */
		if(lastBase.getMembers().size() >= maxBaseSize) {
			// A base counts as full at maxBaseSize members. With a maximum of 1000 and 1000
			// members, the old base loses its cutoff event and a new base becomes the last base.
			// The new base's next page points back to the old base, so the chain runs from newest
			// to oldest.
			lastBase.removeStatements(RdfConstants.TRS_CUTOFF_EVENT);
			
			TrsBaseResource nextBase = new TrsBaseResource();
			/*
			 * Allocate a URI for the new base; it is created by the calling method.
			 */
			CounterResource.allocateIdForResource(nextBase);
			logger.trace(MessageFormat.format("A new TRS base at {0} will be created.", nextBase.getFrontsideUri()));
			resourceCache.addResource(nextBase);
			nextBase.setNextPage(lastBase.getFrontsideUri());
			trs.setLastBase(nextBase.getFrontsideUri());
			resourcesToBeCreatedOrUpdated.add(nextBase);
			lastBase = nextBase;
		}
		// The URI recorded by the creation change is added as a member of the current last base.
		lastBase.addMember(trsChange.getChangeUri());
		logger.trace(MessageFormat.format("The tracked resource at {0} will be added to the TRS base at {1}.", trsChange.getChangeUri(), lastBase.getFrontsideUri()));
	}

	/**
	 * Truncates a tracked resource deletion change.
	 *
	 * @param trs
	 * 			the TrsResource whose state was changed by the truncation effort.
	 * @param trsChange
	 * 			a deletion change to be truncated.
	 * @param trsChangeLog
	 *            the TRS change log referenced by the change.
	 * @param resourceCache
	 *            the cache of TRS base resources used by the calling method.
	 * 
	 * @param resourcesToBeCreatedOrUpdated
	 * 			the set of resources marked to be created or updated.
	 */
	private static void truncateDeletion(TrackedResourceSetResource trs, TrsChangeResource trsChange, TrsChangeLogResource trsChangeLog,
			ResourceCache resourceCache, Set<AbstractPdRdfResource> resourcesToBeCreatedOrUpdated)
					throws ProductDefinitionException {		
		Logger logger = ProductDefinitionUtils.getLogger();

		/*
		 * Load any TRS base that references the deleted tracked resource and is not yet
		 * in the cache.
		 */
		Uri changeUri = trsChange.getChangeUri();
		// Bases found by the query are added to the cache. The scan below covers every cached
		// base, so it also reaches bases created or changed earlier in this same truncation, such
		// as a new last base that received this resource from an earlier creation change.
		for(Uri baseUri : queryBasesForResource(changeUri)) {
			if(!resourceCache.containsResource(baseUri)) {
				TrsBaseResource trsBase = ResourceUtils.getResource(baseUri, TrsBaseResource.class);
				resourceCache.addResource(trsBase);
			}
		}
		/*
		 * Make a pass through all of the base resources in the cache and remove any references to the
		 * URI of the tracked resource.
		 */
		for(TrsBaseResource trsBase : resourceCache.getResources(TrsBaseResource.class)) {
			if(trsBase.getMembers().contains(changeUri)) {
				trsBase.removeMember(changeUri);
				resourcesToBeCreatedOrUpdated.add(trsBase);
				logger.trace(MessageFormat.format("The tracked resource at {0} has a TRS deletion and will be removed from the TRS base at {1}.", changeUri, trsBase.getFrontsideUri()));
			}
		}
	}
	
	/**
	 * A TRS update request, with an ID and the time that the request is made.
	 */
	private static class UpdateRequest {
		private static BigInteger nextId = BigInteger.ONE;
		private BigInteger id = null;
		private volatile boolean completed = false;
		/**
		 * The start time is taken when the request is built, so the measured duration includes
		 * time spent waiting in the queue as well as the update itself.
		 */
		private final long startMillis = System.currentTimeMillis();
		
		/*
		 * Constructs and allocates a unique ID for the instance.
		 */
		UpdateRequest() {
			allocateId();
		}
		
		private void allocateId() {
			// The class lock serializes ID allocation across all threads that submit requests.
			synchronized(UpdateRequest.class) {
				id = nextId;
				nextId = nextId.add(BigInteger.ONE);
			}
		}
		
		/**
		 * Marks this request as completed and returns an integer number of seconds for
		 * the duration of this request. The fractional seconds are truncated.
		 * 
		 * @return the duration in whole seconds to perform the update.
		 */
		int setCompleted() {
			// Holding the monitor lets notifyAll wake the threads waiting in waitForCompletion,
			// and makes completed visible to them.
			synchronized(this) {
				completed = true;
				long durationMillis = System.currentTimeMillis() - startMillis;
				requestDurationHistory.add(durationMillis);
				// 2,750 ms logs as 2.75 seconds and returns 2, because the cast drops the
				// fraction.
				float durationSeconds = durationMillis/1000f;
				ProductDefinitionUtils.getLogger().trace(MessageFormat.format("TRS update request took {0} seconds to complete.", durationSeconds));
				if(durationMillis >= TRS_REQUEST_DURATION_MILLIS_FOR_INFO) {
					new PdError(ErrorDefinition.TRS_UPDATE_REQUEST_DURATION, Arrays.asList(durationSeconds)).log();
				}
				notifyAll();
				return (int)durationSeconds;
			}
		}
		
		/**
		 * Wait for the update request to complete.
		 */
		void waitForCompletion() {
			synchronized(this) {
				// The loop rechecks the flag after every wake-up. Interrupts are ignored, so the
				// caller keeps waiting until the request is completed.
				while(!completed) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}
		
		/*
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return new StringBuilder().append("UpdateRequest(").append(id.toString()).append(")").toString();
		}
	}

	/**
	 * JMX Management Bean interface for TRS statistics.
	 */
	public interface TrsInfoMXBean {
		long getNumberOfIterations();
		BigInteger getNumberOfRequestsProcessed();
		BigInteger getNumberOfChangesProcessed();
		BigInteger getNumberOfChangesTruncated();
		long getRunningAverageChangeBacklog();
		long getRunningMaximumChangeBacklog();
		long getLastChangeBacklog();
		long getRunningAverageTruncation();
		long getRunningMaximumTruncation();
		long getLastTruncation();
		float getChangesProcessedPerIteration();
		float getChangesTruncatedPerIteration();
		/** 
		 * @return the statistic in seconds. The current implementation has only millisecond resolution. 
		 */
		float getRunningAverageRequestDurationSeconds();
		/** 
		 * @return the statistic in seconds. The current implementation has only millisecond resolution. 
		 */
		float getRunningMaximumRequestDurationSeconds();
		/** 
		 * @return the statistic in seconds. The current implementation has only millisecond resolution. 
		 */
		float getLastRequestDurationSeconds();
		long getNumberOfTruncationIterations();
		int getTransactionLimit();
		int getTruncateBacklogThreshold();
		int getTruncateRequestSecondsThreshold();
		int getMaximumChangesPerChangeLog();
		int getMaximumMembersPerBase();
	}
	
	/**
	 * Provides a JMX Management Bean for TRS statistics.
	 */
	public static class TrsInfoMXBeanImpl implements TrsInfoMXBean {
		@Override
		public long getNumberOfIterations() {
			return numberOfIterations;
		}
		@Override
		public BigInteger getNumberOfRequestsProcessed() {
			return numberOfRequestsProcessed;
		}
		@Override
		public BigInteger getNumberOfChangesProcessed() {
			return numberOfChangesProcessed;
		}		
		@Override
		public BigInteger getNumberOfChangesTruncated() {
			return numberOfChangesTruncated;
		}
		@Override
		public long getRunningAverageChangeBacklog() {
			return backlogHistory.getAverage();
		}
		@Override
		public long getRunningMaximumChangeBacklog() {
			return backlogHistory.getMaximum();
		}
		@Override
		public long getLastChangeBacklog() {
			return backlogHistory.getLastValue();
		}
		@Override
		public long getRunningAverageTruncation() {
			return truncateHistory.getAverage();
		}
		@Override
		public long getRunningMaximumTruncation() {
			return truncateHistory.getMaximum();
		}
		@Override
		public long getLastTruncation() {
			return truncateHistory.getLastValue();
		}
		@Override
		public float getChangesProcessedPerIteration() {
			// With no iterations yet, zero is returned instead of dividing by zero.
			if(numberOfIterations == 0) {
				return 0f;
			}
			return numberOfChangesProcessed.floatValue()/numberOfIterations;
		}
		@Override
		public float getChangesTruncatedPerIteration() {
			if(numberOfIterations == 0) {
				return 0f;
			}
			return numberOfChangesTruncated.floatValue()/numberOfIterations;
		}
		@Override
		public float getRunningAverageRequestDurationSeconds() {
			// The history holds milliseconds, so 1,500 becomes 1.5 seconds.
			return requestDurationHistory.getAverage()/1000f;
		}
		@Override
		public float getRunningMaximumRequestDurationSeconds() {
			return requestDurationHistory.getMaximum()/1000f;
		}
		@Override
		public float getLastRequestDurationSeconds() {
			return requestDurationHistory.getLastValue()/1000f;
		}
		@Override
		public long getNumberOfTruncationIterations() {
			return numberOfTruncationIterations;
		}
		@Override
		public int getTransactionLimit() {
			return TRANSACTION_LIMIT;
		}
		@Override
		public int getTruncateBacklogThreshold() {
			return TRUNCATE_BACKLOG_THRESHOLD;
		}
		@Override
		public int getTruncateRequestSecondsThreshold() {
			return TRUNCATE_REQUEST_SECONDS_THRESHOLD;
		}
		@Override
		public int getMaximumChangesPerChangeLog() {
			return MAXIMUM_CHANGES_PER_CHANGELOG;
		}
		@Override
		public int getMaximumMembersPerBase() {
			return MAXIMUM_MEMBERS_PER_BASE;
		}
	}
}
