/*
 * Times createSnapshot on the root of a freshly built item-version tree and checkOutItemVersion on
 * one of its leaves, while two background threads keep creating item versions to load the server.
 * runTest first calls createTree, which fills the rootItemUri and lastLeafUri fields. It then
 * starts the creator threads and repeats a fixed cycle: snapshot the root tip, confirm the leaf
 * tip became immutable, check the leaf out, and confirm the root got a new, mutable tip. A failed
 * check prints diagnostics and throws IllegalStateException. The finally block writes the
 * averages, stops and joins the threads, waits for the tracked-resource backlog and restores the
 * logger level.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PinnedMode;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.SnapshotResource;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.ApiMonitor;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.relm.productdefapi.internal.TrackedResourceSetUpdater;
import com.ibm.team.jfs.app.ThreadContext;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.http.client.HttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

class SnapshotAndCheckOutPerformanceTest implements DebugTest {

	/**
	 * The string already ends in a newline and println adds another, so each separator is followed
	 * by a blank line in the results file.
	 */
	private static final String SEPARATOR_LINE = "----------------------------------------------------------------------\n";
	
	/**
	 * The root counts as depth 1, so with depth 3 and 3 children per parent the tree holds 1 + 3 +
	 * 9 = 13 item versions, 9 of them leaves.
	 */
	private static final int TREE_DEPTH = 3;
	private static final int CHILDREN_PER_PARENT = 3;
	private static final int NUMBER_OF_ITERATIONS = 10;
	
	/**
	 * Set by createTree to the last child it creates, which sits at the deepest level, and used as
	 * the first check-out target; it stays null if the depth is below 2.
	 */
	private Uri lastLeafUri;
	private Uri rootItemUri;
	/**
	 * Used as divisors for the averages in the finally block, which treats a count of zero as an
	 * average of 0.
	 */
	private int numberOfCheckOuts;
	private int numberOfSnapshots;

	@Override
	public void runTest() throws ProductDefinitionException, IOException {
		// Shut off logging for the duration of this test.
		Logger logger = ProductDefinitionUtils.getLogger();
		// Saved before logging is switched off so the finally block can put it back.
		Level originalLevel = logger.getLevel();
		
		HttpClient httpClient = ProductDefinitionUtils.getAdminHttpClient();
		ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();

		String filename = DebugUtils.getResultsFilename("SnapshotAndCheckOutPerformanceTest");
		// Autoflush is off, so the results reach the file only when the stream is closed in the
		// finally block.
		PrintStream resultsStream = new PrintStream(new FileOutputStream(filename), false, "UTF-8");
		resultsStream.println(MessageFormat.format(
				"Performance test of createSnapshot of root item version and checkOutItemVersion for a leaf\n" +
				"in a tree of depth {0} and {1} children per parent.\n\n",
				Integer.valueOf(TREE_DEPTH),
				Integer.valueOf(CHILDREN_PER_PARENT)));

		// Logging is switched off only after the results file is open, and it stays off through
		// tree creation and every timed call.
		logger.setLevel(Level.OFF);
		ResourceCreatorThread resourceCreator1 = new ResourceCreatorThread("Resource creator 1");
		ResourceCreatorThread resourceCreator2 = new ResourceCreatorThread("Resource creator 2");
		long totalCheckOutDurationMillis = 0L;
		long totalSnapshotDurationMillis = 0L;
		try {
			Uri rootUri = createTree(httpClient, pdApi, TREE_DEPTH, CHILDREN_PER_PARENT);
			System.out.println("Root of the tree is " + rootUri.asUriString());
			System.out.println("The root item is " + rootItemUri.asUriString());
			
			resourceCreator1.start();
			resourceCreator2.start();
			// Gives both creator threads two seconds to build up load before the first timed call.
			DebugUtils.sleepForMillis(2000L);

			ApiMonitor apiMonitor = ProductDefinitionUtils.getApiMonitor();
			this.numberOfCheckOuts = 0;
			this.numberOfSnapshots = 0;
			// Both targets move forward each iteration: the check-out target becomes the version
			// just checked out, and the snapshot target becomes the root's new tip.
			Uri itemVersionToCheckOutUri = lastLeafUri; // the last leaf created
			Uri itemVersionToSnapshotUri = rootUri;
			for (int i = 1; i <= NUMBER_OF_ITERATIONS; i++) {
				// 1. Snapshot ROOT
				System.out.println("\n\nSnapshotting " + rootUri.asUriString() + "...");
				String snapshotTitle = "Snapshot " + Integer.toString(i);
				// Only the duration of the API call itself is added to the total; reporting and
				// checks are not timed.
				long start = System.currentTimeMillis();
				pdApi.createSnapshot(
					httpClient,
					new SnapshotResource(snapshotTitle),
					Collections.singleton(itemVersionToSnapshotUri),
					null);
				totalSnapshotDurationMillis += System.currentTimeMillis() - start;
				resultsStream.println(SEPARATOR_LINE);
				// An API monitor report is written to the results file after each timed call, so
				// each report follows the call it measured.
				resultsStream.println(apiMonitor.getReport(true));
				this.numberOfSnapshots++;
				
				// 2. Now check out the leaf, which should be immutable after the snapshot
				ItemVersionResource itemVersionToCheckOutResource = pdApi.getResource(
					httpClient, itemVersionToCheckOutUri, ItemVersionResource.class);
				// The snapshot is expected to freeze every version under the root, including the
				// current leaf tip. A mutable tip means the snapshot missed it, so the
				// decomposition and history are dumped before the run is aborted.
				if (!itemVersionToCheckOutResource.isImmutable()) {
					System.err.println("Unexpectedly, the tip of " + lastLeafUri.asUriString() +
						" which is " + itemVersionToCheckOutUri.asUriString() + " is mutable!");
					resultsStream.println("Unexpectedly, the tip of " + lastLeafUri.asUriString() +
							" which is " + itemVersionToCheckOutUri.asUriString() + " is mutable!");
					
					Uri snapshotUri = itemVersionToCheckOutResource.getFirstSnapshot();						
					System.err.println("First snapshotUri is " + snapshotUri);
					
					// Get the decomposition to see what is wrong!
					ResourceCache resourceCache = new ResourceCache();
					pdApi.getDecompositionTree(
						httpClient,
						rootUri,
						-1, // unlimited depth
						null, // no predicate filters
						resourceCache
					);
					ProductDefinitionUtils.showItemVersionDecomposition(System.err, rootUri, resourceCache);
					ProductDefinitionUtils.showItemVersionDecomposition(resultsStream, rootUri, resourceCache);
					
					// Also get the history of the last leaf item version
					showHistory(System.err, httpClient, pdApi, itemVersionToCheckOutUri);
					showHistory(resultsStream, httpClient, pdApi, itemVersionToCheckOutUri);
					throw new IllegalStateException("Tip item version is mutable");					
				}
				
				System.out.println("\n\nChecking out " + itemVersionToCheckOutUri.asUriString() + "...");
				start = System.currentTimeMillis();
				// Returns the URI of the new successor version, which becomes the next iteration's
				// check-out target.
				Uri checkedOutItemVersionUri = pdApi.checkOutItemVersion(
					httpClient,
					itemVersionToCheckOutResource,
					null, // updatedProductUri
					PinnedMode.UNPINNED,
					null, // successorDescription
					null, // pinnedAsOf,
					null // comment
				);
				totalCheckOutDurationMillis += System.currentTimeMillis() - start;
				resultsStream.println(SEPARATOR_LINE);
				resultsStream.println(apiMonitor.getReport(true));
				System.out.println("Check out completed.");
				this.numberOfCheckOuts++;
				itemVersionToCheckOutUri = checkedOutItemVersionUri;
			
				// 3. Verify that the root was checked out along with the leaf
				Uri newRootItemVersionUri = pdApi.getTipItemVersionUri(
					httpClient,
					rootUri);
				
				// Checking out a leaf is expected to check out its ancestors as well, giving the
				// root a new tip. If the tip still equals the version just snapshotted, the code
				// polls before failing, to show whether the query result is only lagging.
				if (newRootItemVersionUri.equals(itemVersionToSnapshotUri)) {
					// Failure - the root was not checked out by the checkOutItemVersion call for the leaf
					System.err.println("After check out, the root tip was " + newRootItemVersionUri.asUriString());
					System.err.println("This is unchanged which means it was not checked out in the leaf check out.");
					System.err.println("Retrying for up to 30 seconds to see if this is an indexer issue....");
					
					// Stop the resource creators.
					resourceCreator1.requestStop();
					resourceCreator2.requestStop();
					
					// Turn on logging to the service call log
					ProductDefinitionUtils.getServiceCallLogger().setLevel(Level.DEBUG);
					
					// Periodically check. If anything changes, report it.
					Uri startingTip = newRootItemVersionUri;
					// Makes up to 30 polls one second apart and stops early as soon as the tip
					// differs. An interrupt only skips that sleep. The test throws afterwards
					// either way.
					for (int seconds = 0; seconds < 30; seconds++) {
						try {
							Uri rootTip = pdApi.getTipItemVersionUri(
								httpClient,
								rootUri);
							
							System.err.println("At " + Integer.toString(seconds) + " seconds, tip is "
								+ rootTip.asUriString());
							
							if (!rootTip.equals(startingTip)) {
								System.err.println("Query result changed at " + Integer.toString(seconds) + " seconds.");
								break;
							}
							
							Thread.sleep(1000);
							
						} catch (InterruptedException e) {
						}
					}
					
					ProductDefinitionUtils.getServiceCallLogger().setLevel(Level.OFF);
					throw new IllegalStateException("Root of tree was not checked out");
				}
				// The root's new tip is the version snapshotted in the next iteration.
				itemVersionToSnapshotUri = newRootItemVersionUri;
				
				ItemVersionResource newRootItemVersionResource =
					pdApi.getResource(httpClient, newRootItemVersionUri, ItemVersionResource.class);
				// The new root tip came from the check-out, so it must still be editable.
				if (newRootItemVersionResource.isImmutable()) {
					System.err.println("The new root item version is unexpectedly immutable when it should " +
						"have been checked out.");
					throw new IllegalStateException("Root of tree is immutable after leaf check out");
				}
			}
		} catch (ProductDefinitionException e) {
			// A ProductDefinitionException is recorded and not rethrown, whereas an
			// IllegalStateException propagates once the finally block has run.
			e.printStackTrace(System.err);
			resultsStream.println(ProductDefinitionUtils.getStackTrace(e));
		} finally {
			resultsStream.println(SEPARATOR_LINE);
			resultsStream.println(MessageFormat.format(
				"Average createSnapshot execution time was {0}.\n" +
				"Average checkOutItemVersion execution time was {1}.\n",
				DebugUtils.getTimeSeconds(this.numberOfSnapshots == 0 ? 0L
					: totalSnapshotDurationMillis / this.numberOfSnapshots),
				DebugUtils.getTimeSeconds(this.numberOfCheckOuts == 0 ? 0L
					: totalCheckOutDurationMillis / this.numberOfCheckOuts)
			));
			// The threads leave their loop only after the createItemVersion call in progress
			// returns, so they are joined after the results stream is closed.
			resourceCreator1.requestStop();
			resourceCreator2.requestStop();
			resultsStream.close();
			DebugUtils.waitForThreadsToComplete(resourceCreator1, resourceCreator2);
			// Waits for the tracked-resource backlog built up during the test to drain before
			// logging is restored.
			TrackedResourceSetUpdater.waitForZeroBacklog();
			logger.setLevel(originalLevel);
		}
		System.out.println("Results written to " + filename);
	}
	
	/**
	 * Fetches the audit of all versions of the given item version into a fresh cache and prints
	 * each version's predecessors and successors from that cache. Errors are only printed, so the
	 * caller's diagnostics go on and it still throws its own exception.
	 */
	private void showHistory(PrintStream stream, HttpClient httpClient, ProductDefinitionApi pdApi,
			Uri itemVersionUri) {
		try {
			stream.println("\nHistory for " + itemVersionUri.asUriString() + ":");
			ResourceCache resourceCache = new ResourceCache();
			Set<Uri> historyUris = pdApi.getAuditForAllVersions(
				httpClient,
				itemVersionUri,
				resourceCache);
			for (Uri historyUri : historyUris) {
				stream.println("  " + historyUri.asUriString() + ":");
				ItemVersionResource itemVersionResource = resourceCache.getItemVersionResource(historyUri);
				stream.println("    Predecessors: " + itemVersionResource.getPredecessors());
				stream.println("    Successors: " + itemVersionResource.getCachedSuccessors());
			}
		} catch (ProductDefinitionException e) {
			// For debugging only
			System.err.println("Could not show history");
			System.err.println(e.getMessage());
		}
	}
	
	/**
	 * Builds the tree level by level. Each parent on the current level gets its children created
	 * and then linked to its first view in a single updateView call, and the children become the
	 * next level's parents. Returns the root version URI and sets rootItemUri and lastLeafUri as
	 * side effects.
	 */
	private Uri createTree(HttpClient httpClient, ProductDefinitionApi pdApi, int treeDepth, int childrenPerParent)
		throws ProductDefinitionException {
		
		System.out.println("Creating tree with depth " + Integer.toString(treeDepth) + " and " +
			Integer.toString(childrenPerParent) + " children per parent...");
		List<ItemVersionResource> parentItemVersionResources = new ArrayList<ItemVersionResource>();
		List<ItemVersionResource> childItemVersionResources = new ArrayList<ItemVersionResource>();
		
		ResourceCache resourceCache = new ResourceCache();
		Uri rootUri = pdApi.createItemVersion(httpClient, new ItemVersionResource("root"), resourceCache);
		ItemVersionResource rootItemVersionResource = resourceCache.getItemVersionResource(rootUri);
		rootItemUri = rootItemVersionResource.getItem();
		parentItemVersionResources.add(resourceCache.getItemVersionResource(rootUri));
		for (int depth = 2; depth <= treeDepth; depth++) {
			childItemVersionResources.clear();
			for (ItemVersionResource parentItemVersionResource : parentItemVersionResources) {
				// The children are added to the parent's first view.
				Uri viewUri = parentItemVersionResource.getViews().iterator().next();

				// Create the required number of children
				List<Uri> childUris = new ArrayList<Uri>();
				for (int width = 1; width <= childrenPerParent; width++) {
					String title = "Depth " + Integer.toString(depth) + " Width " + Integer.toString(width);
					Uri childUri = pdApi.createItemVersion(httpClient, new ItemVersionResource(title), resourceCache);
					childUris.add(childUri);
					childItemVersionResources.add(resourceCache.getItemVersionResource(childUri));
					// This is overwritten on every child, so it ends on the last child of the last
					// parent on the deepest level.
					this.lastLeafUri = childUri;
				}
				
				pdApi.updateView(
					httpClient,
					viewUri, 
					childUris,
					PinnedMode.UNPINNED,
					Uri.EMPTY_SET,
					null // pinnedAsOf
				);
			}
			// The children are copied over because the child list is cleared at the start of the
			// next level.
			parentItemVersionResources.clear();
			parentItemVersionResources.addAll(childItemVersionResources);
		}
		System.out.println("Tree creation completed.");
		return rootUri;
	}
	
	/**
	 * This thread continuously creates ItemVersionResources.
	 */
	private static class ResourceCreatorThread extends Thread {

		/**
		 * Volatile so that a write made by requestStop on the test thread is seen by this thread's
		 * loop.
		 */
		private volatile boolean stopRequested = false;

		/**
		 * Constructor
		 *
		 * @param name The thread name.
		 */
		ResourceCreatorThread(String name) {
			super(name);
		}

		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			Logger logger = Logger.getLogger(getClass());
			logger.setLevel(Level.DEBUG);
			logger.debug("ResourceCreator starting...");
			// Each creator thread installs its own context, derived from the admin context, in
			// ThreadContext before making any API calls.
			HttpContext httpContext = new BasicHttpContext(ProductDefinitionUtils.getAdminHttpContext());
			ThreadContext.set(httpContext);
			HttpClient httpClient = ProductDefinitionUtils.getAdminHttpClient();
			ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();
			
			// Creates item versions back to back until a stop is requested; a failed creation is
			// printed and the loop keeps going.
			while (!this.stopRequested) {
				try {
					Uri uri = pdApi.createItemVersion(
						httpClient, new ItemVersionResource("test"), null);
					logger.debug("Created " + uri.asUriString());
				} catch (ProductDefinitionException e) {
					System.err.println(e.getMessage());
				}
			}
			System.out.println("ResourceCreator stopped.");
		}
		
		/**
		 * Requests that the thread stop as soon as possible.
		 */
		void requestStop() {
			this.stopRequested = true;
		}
	}
}
