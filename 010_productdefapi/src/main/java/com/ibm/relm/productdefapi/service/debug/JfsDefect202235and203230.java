package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.internal.HttpStatusUtils;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.ThreadContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;
import org.apache.http.util.EntityUtils;

/**
 * This is a debugging and analysis test to prove and show problems
 * related to JFS when a resource is read and updated in parallel.
 */
class JfsDefect202235and203230 implements DebugTest {

	@Override
	public void runTest() {
		// get our administrative credentials
		HttpClient httpClient = ProductDefinitionUtils.getAdminHttpClient();
		HttpContext httpContext = ProductDefinitionUtils.getAdminHttpContext();
		String resourceUri = null;
		try {
            final String PD_STORAGE_SERVICE_URI = ProductDefinitionUtils.getPdStorageService().getServersideServiceUri().asUriString();
            // create a temporary location
            HttpPost httpPost = new HttpPost(PD_STORAGE_SERVICE_URI);
            // StringEntity can throw UnsupportedEncodingException, which is caught separately
            // below.
            httpPost.setEntity(new StringEntity("Initial contents\n"));
            // set our context to be that of a JazzWeb app
	        ThreadContext.set(httpContext);
	        HttpResponse httpResponse = httpClient.execute(httpPost, httpContext);
			StatusLine statusLine = httpResponse.getStatusLine();
			if (statusLine.getStatusCode() != HttpStatus.SC_CREATED) {
				System.err.println("Could not create resource: "
						+ HttpStatusUtils.getStatusLineDetails(statusLine));
				EntityUtils.consume(httpResponse.getEntity());
				return;
			}
			Header header = httpResponse.getFirstHeader("Location");
			if (header == null) {
				System.err.println("Missing location header");
				EntityUtils.consume(httpResponse.getEntity());
				return;
			}
			resourceUri = header.getValue();
			System.out.println("Resource " + resourceUri + " created.");
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity != null) {
				// Consuming the entity releases the connection back to the admin client before the
				// worker threads start using it.
				EntityUtils.consume(httpEntity);
			}
			// now do the test
			TestManagerThread testManagerThread = new TestManagerThread(
					httpClient, httpContext, resourceUri);
			// runTest returns as soon as the manager thread starts. The test and its output
			// continue in the background, and the created resource is left in place.
			testManagerThread.start();
		} catch (UnsupportedEncodingException exception) {
			exception.printStackTrace();
		} catch (ClientProtocolException exception) {
			exception.printStackTrace();
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * A thread to test parallel updates on the same JFS resource
	 */
	private static class TestManagerThread extends Thread {
		private ResourceReaderThread readerThread;
		private List<ResourceUpdaterThread> threads = new ArrayList<ResourceUpdaterThread>();
		private UpdateInfoHelper allThreadsInfoHelper = new UpdateInfoHelper();

		TestManagerThread(HttpClient httpClient, HttpContext httpContext,
				String resourceUri) {
			// create one reader thread
			this.readerThread = new ResourceReaderThread("Reader thread 1",
					httpClient, httpContext, resourceUri, 0, 300000);
			// create 5 updater threads
			threads.add(new ResourceUpdaterThread("Update thread 1", httpClient,
					httpContext, resourceUri, 23, 0, 0, 300000,
					this.allThreadsInfoHelper));
			// Each updater pauses a different time between updates, from 23 to 83 ms. None pauses
			// between GET and PUT or between retries, and all run for 300000 ms.
			threads.add(new ResourceUpdaterThread("Update thread 2", httpClient,
					httpContext, resourceUri, 37, 0, 0, 300000,
					this.allThreadsInfoHelper));
			threads.add(new ResourceUpdaterThread("Update thread 3", httpClient,
					httpContext, resourceUri, 47, 0, 0, 300000,
					this.allThreadsInfoHelper));
			threads.add(new ResourceUpdaterThread("Update thread 4", httpClient,
					httpContext, resourceUri, 67, 0, 0, 300000,
					this.allThreadsInfoHelper));
			threads.add(new ResourceUpdaterThread("Update thread 5", httpClient,
					httpContext, resourceUri, 83, 0, 0, 300000,
					this.allThreadsInfoHelper));
		}

		/**
		 * The main test code
		 */
		public void run() {
			// start the reader and the parallel updater threads
			DebugUtils.sleepForMillis(1000);
			System.out.println("Starting reader thread");
			readerThread.start();
			System.out.println("Starting updater threads...");
			for (ResourceUpdaterThread t : threads) {
				t.start();
			}
			// wait for all of the updater threads to exit
			List<ResourceUpdaterThread> threadsThatAreAlive = new ArrayList<ResourceUpdaterThread>(
					threads);
			// This polls every second instead of joining. The totals below are printed only after
			// every updater has stopped, so they no longer change.
			while (!threadsThatAreAlive.isEmpty()) {
				Iterator<ResourceUpdaterThread> iterator = threadsThatAreAlive.iterator();
				while (iterator.hasNext()) {
					ResourceUpdaterThread t = iterator.next();
					if (!t.isAlive()) {
						iterator.remove();
					}
				}
				DebugUtils.sleepForMillis(1000);
			}
			System.out.println("All updater threads finished.");
			// print the statistics for all the updater threads
			for (ResourceUpdaterThread t : this.threads) {
				System.out.print(t.getResults());
			}
			System.out.println("Totals for all updater threads:");
			System.out.println(this.allThreadsInfoHelper.getResults());
			// wait for the reader thread to finish
			try {
				// The reader runs for the same 300000 ms as the updaters. Joining makes its plain
				// int counters final and visible here before they are printed.
				this.readerThread.join();
			} catch (InterruptedException exception) {
				// ignore
			}
			System.out.println(this.readerThread.getResults());
		}
	}

	/**
	 * A JFS resource updater thread
	 */
	private static class ResourceUpdaterThread extends Thread {
		private String threadName;
		private HttpClient httpClient;
		private HttpContext httpContext;
		private String resourceUri;
		private long sleepBetweenUpdates;
		private long sleepBetweenGetAndPutMillis;
		private long sleepBetweenRetries;
		private long durationMillis;
		private long startTimeMillis;
		private UpdateInfoHelper allThreadsInfoHelper;
		private UpdateInfoHelper thisThreadInfoHelper = new UpdateInfoHelper();
		private String etag;
		private int lastPutStatusCode;
		
		static final int MAX_RETRIES = 100;

		ResourceUpdaterThread(String threadName, HttpClient httpClient,
				HttpContext httpContext, String resourceUri,
				long sleepBetweenUpdates, long sleepBetweenGetAndPutMillis,
				long sleepBetweenRetries, long durationMillis,
				UpdateInfoHelper allThreadsInfoHelper) {
			this.threadName = threadName;
			this.httpClient = httpClient;
			// Each updater gets its own synchronized context layered over the shared admin
			// context, so attributes one thread stores while executing requests stay out of the
			// context the other threads use; reads still fall through to the shared credentials.
			this.httpContext = new SyncBasicHttpContext(httpContext);
			this.resourceUri = resourceUri;
			this.sleepBetweenUpdates = sleepBetweenUpdates;
			this.sleepBetweenGetAndPutMillis = sleepBetweenGetAndPutMillis;
			this.sleepBetweenRetries = sleepBetweenRetries;
			this.durationMillis = durationMillis;
			this.allThreadsInfoHelper = allThreadsInfoHelper;
		}

		/**
		 * @return a string representation of the results after the updater
		 *         thread has finished
		 */
		String getResults() {
			StringBuilder b = new StringBuilder();
			b.append(threadName).append('\n');
			b.append(this.thisThreadInfoHelper.getResults());
			return b.toString();
		}

		public void run() {
			// the main updater thread operation

			// maintain our own start time so we know when to exit
			this.startTimeMillis = System.currentTimeMillis();

			// set our context to be that of a JazzWeb app
			ThreadContext.set(httpContext);
			try {
				// Each thread measures its duration from its own start time, not from when the
				// manager started it.
				while (System.currentTimeMillis() - this.startTimeMillis < this.durationMillis) {

					// increment some counters that we're going to attempt an
					// update
					this.thisThreadInfoHelper.numberOfAttemptedUpdates
							.incrementAndGet();
					// The shared helper is updated by all five updater threads at once, which is
					// why its counters are atomic.
					this.allThreadsInfoHelper.numberOfAttemptedUpdates
							.incrementAndGet();

					// get the contents of our JFS resource
					String contents = getContents();
					if (contents == null) {
						// response error case already handled so just
						// sleep and try the next update
						DebugUtils.sleepForMillis(this.sleepBetweenUpdates);
						continue;
					}
					// Every successful update appends one line naming this thread, so the resource
					// grows with each update.
					contents += "Updated by " + this.threadName + '\n';

					DebugUtils.sleepForMillis(this.sleepBetweenGetAndPutMillis);

					// attempt the PUT
					boolean wasUpdateSuccessful = false;
					boolean successfullyCompletedGetResource = true;
					int numberOfRetries = 0;
					// This allows at most MAX_RETRIES PUTs per update. Each failed PUT, including
					// the last, is followed by a retry count and a fresh GET, so a fully exhausted
					// update reports 100 retries.
					for (int i =  1; i <= MAX_RETRIES; ++i) {
						if (putContents(contents)) {
							wasUpdateSuccessful = true;
							break;
						} 
						// check that we still have time to retry
						if ((System.currentTimeMillis() - this.startTimeMillis) >= this.durationMillis) {
							// This leaves run() entirely, not just the retry loop. The unfinished
							// update is not counted as abandoned, and the finally block still
							// prints the completion line.
							return;
						}
						// delay then retry
						DebugUtils.sleepForMillis(this.sleepBetweenRetries);
						++numberOfRetries;
						this.thisThreadInfoHelper.numberOfRetries
								.incrementAndGet();
						this.allThreadsInfoHelper.numberOfRetries
								.incrementAndGet();
						contents = getContents();
						// Once a re-read fails, the update is neither successful nor reported as
						// abandoned, because getContents has already counted it as an entity
						// error.
						if (contents == null) {
							// problem getting the resource. probably this case
							// was already reported so just exit
							successfullyCompletedGetResource = false;
							break;
						}
						contents += "Updated by " + this.threadName + '\n';
					}
					if (successfullyCompletedGetResource
							&& !wasUpdateSuccessful) {
						System.err.println("Could not perform update after "
								+ Integer.toString(numberOfRetries)
								+ " retries.");
						this.thisThreadInfoHelper.numberOfAbandonedRetries
								.incrementAndGet();
						this.allThreadsInfoHelper.numberOfAbandonedRetries
								.incrementAndGet();
					}

					// sleep a bit before the next update
					DebugUtils.sleepForMillis(this.sleepBetweenUpdates);
				}
			} catch (IOException exception) {
				exception.printStackTrace(System.err);
			} finally {
				System.out.println(this.threadName + " completed.");
			}
		}

		private String getContents() throws ClientProtocolException,
				IOException {
			// try to get the JFS resource
			long startGetMillis = System.currentTimeMillis();
			HttpGet httpGet = new HttpGet(this.resourceUri);
			HttpResponse httpResponse = this.httpClient.execute(httpGet, this.httpContext);
			// check the http status code
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// got an unexpected http status code
				System.err.println(this.threadName + " could not get resource "
						+ this.resourceUri
						+ ": "
						+ HttpStatusUtils.getStatusLineDetails(httpResponse
								.getStatusLine()));
				EntityUtils.consume(httpResponse.getEntity());
				this.thisThreadInfoHelper.numberOfEntityErrors
						.incrementAndGet();
				this.allThreadsInfoHelper.numberOfEntityErrors
						.incrementAndGet();
				return null;
			}
			// got the resource. get the contents
			String contents = null;
			long startReadEntityMillis = System.currentTimeMillis();
			try {
				HttpEntity httpEntity = httpResponse.getEntity();
				if (httpEntity == null) {
					// this is a problem. we should always have an entity
					System.err.println("Missing entity in response to GET.");
					this.thisThreadInfoHelper.numberOfEntityErrors
							.incrementAndGet();
					this.allThreadsInfoHelper.numberOfEntityErrors
							.incrementAndGet();
					return null;
				}
				contents = EntityUtils.toString(httpEntity);
				// Timed from before the GET was sent, so this covers the whole request plus
				// reading the body. The 5000 ms threshold matches the "longer than 5 seconds"
				// label in the results.
				long t = System.currentTimeMillis() - startGetMillis;
				if (t > 5000) {
					this.thisThreadInfoHelper.numberOfSuccessfulLongGets
							.incrementAndGet();
					this.allThreadsInfoHelper.numberOfSuccessfulLongGets
							.incrementAndGet();
				}
				// get the etag
				etag = httpResponse.getFirstHeader("ETag").getValue();
				return contents;
			} catch (Throwable t) {
				// had a problem consuming the entity
				System.err.println(this.threadName
						+ " could not get the entity contents: "
						+ t.getClass().getName() + ": " + t.getMessage());
				System.err.println(this.threadName
						+ " received a previous PUT status code of "
						+ HttpStatusUtils.getCodeAndName(lastPutStatusCode));
				long duration = System.currentTimeMillis()
						- startReadEntityMillis;
				// Timed from after the status check, so this is only the time spent reading the
				// body before it failed.
				this.thisThreadInfoHelper.totalDurationWaitingForIncorrectEntityMillis
						.addAndGet(duration);
				this.allThreadsInfoHelper.totalDurationWaitingForIncorrectEntityMillis
						.addAndGet(duration);
				System.err
						.println("Time spend trying to consume entity="
								+ Long.toString(duration) + " milliseconds");
				// increment our counters then retry
				this.thisThreadInfoHelper.numberOfEntityErrors
						.incrementAndGet();
				this.allThreadsInfoHelper.numberOfEntityErrors
						.incrementAndGet();
				return null;
			}
		}

		private boolean putContents(String contents) throws IOException {
			// try to update the JFS resource
			HttpPut httpPut = new HttpPut(resourceUri);
			// The ETag from this thread's most recent successful GET makes the PUT conditional, so
			// getContents must have succeeded before this call. If another writer changed the
			// resource since that GET, the server answers 412 and the caller re-reads and retries.
			httpPut.addHeader("If-Match", etag);
			httpPut.setEntity(new StringEntity(contents));
			HttpResponse httpResponse = this.httpClient.execute(httpPut, this.httpContext);
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity != null) {
				// The body is consumed before the status is checked, so the connection is released
				// on every outcome.
				EntityUtils.consume(httpEntity);
			}
			StatusLine statusLine = httpResponse.getStatusLine();
			// Kept so that a later failure to read a GET body can report what the preceding PUT
			// returned.
			lastPutStatusCode = statusLine.getStatusCode();
			if (lastPutStatusCode == HttpStatus.SC_OK) {
				this.thisThreadInfoHelper.numberOfSuccessfulUpdates
						.incrementAndGet();
				this.allThreadsInfoHelper.numberOfSuccessfulUpdates
						.incrementAndGet();
				return true;
			}
			if (lastPutStatusCode == HttpStatus.SC_PRECONDITION_FAILED) {
				// e-tag match failed
				return false;
			}
			// got an unexpected http status code
			System.err.println(this.threadName + " PUT failed with "
					+ HttpStatusUtils.getStatusLineDetails(statusLine));
			this.thisThreadInfoHelper.numberOfStatusCodeErrors
					.incrementAndGet();
			this.allThreadsInfoHelper.numberOfStatusCodeErrors
					.incrementAndGet();
			return false;
		}
	}

	/**
	 * A JFS resource reader thread
	 */
	private static class ResourceReaderThread extends Thread {
		private String threadName;
		private HttpClient httpClient;
		private HttpContext httpContext;
		private String resourceUri;
		private long sleepBetweenReadsMillis;
		private long durationMillis;
		private long startTimeMillis;
		private int numberOfEntityErrors = 0;
		private int numberOfAttemptedGets = 0;

		ResourceReaderThread(String threadName, HttpClient httpClient,
				HttpContext httpContext, String resourceUri,
				long sleepBetweenReadsMillis, long durationMillis) {
			this.threadName = threadName;
			this.httpClient = httpClient;
			this.httpContext = new SyncBasicHttpContext(httpContext);
			this.resourceUri = resourceUri;
			this.sleepBetweenReadsMillis = sleepBetweenReadsMillis;
			this.durationMillis = durationMillis;
		}

		public void run() {
			// the main reader thread operation

			// maintain our own start time so we know when to exit
			this.startTimeMillis = System.currentTimeMillis();

			// set our context to be that of a JazzWeb app
			ThreadContext.set(httpContext);
			try {
				while (System.currentTimeMillis() - this.startTimeMillis < this.durationMillis) {
					// A GET is counted as attempted before it is sent, so failures are included in
					// this total.
					++numberOfAttemptedGets;
					// try to get the JFS resource
					getContents();
					// sleep a bit before the next read
					DebugUtils.sleepForMillis(this.sleepBetweenReadsMillis);
				}
			} catch (IOException exception) {
				exception.printStackTrace();
			}
			System.out.println(this.threadName + " completed.");
		}

		private String getContents() throws ClientProtocolException,
				IOException {
			// try to get the JFS resource
			HttpGet httpGet = new HttpGet(resourceUri);
			HttpResponse httpResponse = httpClient.execute(httpGet, this.httpContext);
			// check the http status code
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// got an unexpected http status code
				System.err.println(this.threadName + " could not get resource "
						+ this.resourceUri
						+ ": "
						+ HttpStatusUtils.getStatusLineDetails(httpResponse
								.getStatusLine()));
				EntityUtils.consume(httpResponse.getEntity());
				++numberOfEntityErrors;
				return null;
			}
			// got the resource. get the contents
			long startReadEntityMillis = System.currentTimeMillis();
			try {
				HttpEntity httpEntity = httpResponse.getEntity();
				if (httpEntity == null) {
					// this is a problem. we should always have an entity
					System.err.println("Missing entity in response to GET.");
					// Reader counters are plain ints written only by the reader thread and read
					// only after it has been joined.
					++numberOfEntityErrors;
					return null;
				}
				return EntityUtils.toString(httpEntity);
			} catch (Throwable t) {
				// had a problem consuming the entity
				System.err.println(this.threadName
						+ " could not get the entity contents: "
						+ t.getClass().getName() + ": " + t.getMessage());
				long duration = System.currentTimeMillis()
						- startReadEntityMillis;
				System.err
						.println("Time spend trying to consume entity="
								+ Long.toString(duration) + " milliseconds");
				// increment our counters then retry
				++numberOfEntityErrors;
				return null;
			}
		}

		/**
		 * @return a string representation of the results after the reader
		 *         thread has finished
		 */
		String getResults() {
			StringBuilder b = new StringBuilder();
			b.append(threadName).append('\n');
			b.append("    Number of attempted GETs=");
			b.append(Integer.toString(numberOfAttemptedGets)).append('\n');
			b.append("    Number of entity errors=");
			b.append(Integer.toString(numberOfEntityErrors)).append('\n');
			return b.toString();
		}
	}

	/**
	 * Counters for the updater thread
	 */
	private static class UpdateInfoHelper {
		AtomicInteger numberOfAttemptedUpdates = new AtomicInteger(0);
		AtomicInteger numberOfSuccessfulUpdates = new AtomicInteger(0);
		AtomicInteger numberOfStatusCodeErrors = new AtomicInteger(0);
		AtomicInteger numberOfEntityErrors = new AtomicInteger(0);
		AtomicInteger numberOfRetries = new AtomicInteger(0);
		AtomicInteger numberOfAbandonedRetries = new AtomicInteger(0);
		AtomicInteger numberOfSuccessfulLongGets = new AtomicInteger(0);
		AtomicLong totalDurationWaitingForIncorrectEntityMillis = new AtomicLong(
				0);

		/**
		 * @return a string representation of the results after the updater
		 *         thread has finished
		 */
		String getResults() {
			StringBuilder b = new StringBuilder();
			b.append("    Number of attempted updates=");
			b.append(this.numberOfAttemptedUpdates.toString()).append('\n');
			b.append("    Number of successful updates=");
			b.append(this.numberOfSuccessfulUpdates.toString()).append(", ");
			b.append(
					this.percentOfSuccessfulUpdates(this.numberOfSuccessfulUpdates
							.get())).append('\n');
			b.append("    Number of successful GETs and read longer than 5 seconds=");
			b.append(this.numberOfSuccessfulLongGets.toString()).append('\n');
			b.append("    Number of retries=");
			b.append(this.numberOfRetries.toString()).append('\n');
			b.append("    Number of abandoned retries=");
			b.append(this.numberOfAbandonedRetries.toString()).append('\n');
			b.append("    Number of status code errors=");
			b.append(this.numberOfStatusCodeErrors.toString()).append(", ");
			b.append(
					this.percentOfSuccessfulUpdates(this.numberOfStatusCodeErrors
							.get())).append('\n');
			b.append("    Number of entity errors=");
			b.append(this.numberOfEntityErrors.toString()).append(", ");
			b.append(
					this.percentOfSuccessfulUpdates(this.numberOfEntityErrors
							.get())).append('\n');
			// Status code errors come from PUTs and entity errors come from GETs. Their sum is
			// reported against attempted updates like the other ratios.
			int iTotalIncorrect = this.numberOfStatusCodeErrors.get()
					+ this.numberOfEntityErrors.get();
			b.append("    Number of incorrect JFS responses=");
			b.append(
					Integer.toString(iTotalIncorrect)).append(", ");
			b.append(
					this.percentOfSuccessfulUpdates(iTotalIncorrect)).append(
					'\n');
			b.append("    Total time spent waiting for incorrect entities=");
			b.append(
					this.totalDurationWaitingForIncorrectEntityMillis
							.toString()).append(" milliseconds\n");
			return b.toString();
		}

		private String percentOfSuccessfulUpdates(int iNumber) {
			// Despite the name, every ratio is taken against attempted updates. For example, 30
			// errors out of 200 attempts prints "15.0%". With zero attempts the float division
			// yields NaN and prints "NaN%". Status code errors can occur once per PUT attempt, so
			// their share can exceed 100%.
			float percent = (float) (iNumber * 100)
					/ this.numberOfAttemptedUpdates.get();
			return new StringBuilder(String.format("%.1f", percent)).append(
					"%").toString();
		}
	}
}
