/*
 * Debug stress test for concurrent check-outs. runTest builds three starting item versions: a
 * root, plus two check-outs of it on a "thread" dimension with values 2 and 3. It snapshots each
 * one, then starts one CheckOutAndSnapshotThread per starting version. Each thread repeatedly
 * reloads its current version, checks it out with PinnedMode.UNCHANGED, snapshots the result and
 * moves on to it until its time runs out, then prints its counts. runTest returns right after
 * starting the threads and does not wait for them.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PinnedMode;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.SnapshotResource;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.ThreadContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

class ConcurrentCheckOutTest implements DebugTest {

	@Override
	public void runTest() throws ProductDefinitionException {
		ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();
		HttpClient httpClient = ProductDefinitionUtils.getAdminHttpClient();

		// 1. create a root item
		Uri rootItemVersionUri = pdApi.createItemVersion(httpClient, new ItemVersionResource("test"), null);
		System.out.println("Created root item version " + rootItemVersionUri.asUriString());
		
		// 2. create first 2 derived item versions
		pdApi.createSnapshot(httpClient, new SnapshotResource("test"), Collections.singleton(rootItemVersionUri), null);
		ItemVersionResource rootItemVersionResource = pdApi.getResource(httpClient, rootItemVersionUri, ItemVersionResource.class);
		VvcDimensionResource dimensionResource = new VvcDimensionResource("thread");
		Map<VvcDimensionResource, VvcEnumerationValueResource> branchDimensions = new HashMap<VvcDimensionResource, VvcEnumerationValueResource>();
		
		branchDimensions.put(dimensionResource, new VvcEnumerationValueResource("2"));
		Uri thread2ItemVersionUri = pdApi.checkOutItemVersion(httpClient, rootItemVersionResource, branchDimensions, PinnedMode.UNPINNED, null, null, null);
		System.out.println("Derived item version for thread 2 " + thread2ItemVersionUri.asUriString());
		pdApi.createSnapshot(httpClient, new SnapshotResource("test"), Collections.singleton(thread2ItemVersionUri), null);

		// The same map is reused, so it is cleared before the second check-out and holds only
		// value 3 for the dimension.
		branchDimensions.clear();
		branchDimensions.put(dimensionResource, new VvcEnumerationValueResource("3"));
		Uri thread3ItemVersionUri = pdApi.checkOutItemVersion(httpClient, rootItemVersionResource, branchDimensions, PinnedMode.UNPINNED, null, null, null);
		pdApi.createSnapshot(httpClient, new SnapshotResource("test"), Collections.singleton(thread3ItemVersionUri), null);

		// 3. create threads to concurrently check out derived item versions
		long duration = 30000;
		CheckOutAndSnapshotThread thread1 = new CheckOutAndSnapshotThread("1", rootItemVersionUri, duration, 23L);
		CheckOutAndSnapshotThread thread2 = new CheckOutAndSnapshotThread("2", thread2ItemVersionUri, duration, 29L);
		CheckOutAndSnapshotThread thread3 = new CheckOutAndSnapshotThread("3", thread3ItemVersionUri, duration, 43L);
		thread1.start();
		thread2.start();
		thread3.start();
	}
	

			
	private static class CheckOutAndSnapshotThread extends Thread {
		
		/**
		 * Not final: run replaces it with each new check-out, so every round starts from the
		 * version the previous round produced.
		 */
		private Uri itemVersionUri;
		private long durationMilliseconds;
		private long sleepMilliseconds;
		
		private long numberOfResourcesCheckedOut = 0;
		private long numberOfErrors = 0;

		CheckOutAndSnapshotThread(String threadName, Uri itemVersionUri, long durationMilliseconds, long sleepMilliseconds) {
			super(threadName);
			this.itemVersionUri = itemVersionUri;
			this.durationMilliseconds = durationMilliseconds;
			this.sleepMilliseconds = sleepMilliseconds;
		}
		
		@Override
		public void run() {
			System.out.println("Thread " + this.getName() + " starting...");
			// A per-thread context layered on the admin context is installed in ThreadContext
			// before this thread makes any API call.
			HttpContext httpContext = new BasicHttpContext(ProductDefinitionUtils.getAdminHttpContext());
			ThreadContext.set(httpContext);
			HttpClient httpClient = ProductDefinitionUtils.getAdminHttpClient();
			ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi(); 

			Long startTimeMillis = System.currentTimeMillis();
			while (true) {
				long currentDuration = System.currentTimeMillis() - startTimeMillis;
				// The limit is checked before each round, so a round that starts just before it
				// still completes and the thread can run a little past the duration.
				if (currentDuration > this.durationMilliseconds) {
					break;
				}
				try {
					ItemVersionResource itemVersionResource = pdApi.getResource(httpClient, itemVersionUri, ItemVersionResource.class);
					itemVersionUri = pdApi.checkOutItemVersion(httpClient, itemVersionResource, null, PinnedMode.UNCHANGED, null, null, null); // check out unchanged
					// Counted right after the check-out and before the snapshot, so a snapshot
					// failure increments both this counter and numberOfErrors.
					numberOfResourcesCheckedOut++;
					pdApi.createSnapshot(httpClient, new SnapshotResource("test"), Collections.singleton(itemVersionUri), null);
				} catch (ProductDefinitionException exception) {
					// A failed round is printed and counted; if the check-out itself failed, the
					// next round retries from the same itemVersionUri.
					System.err.println(exception.getMessage());
					numberOfErrors++;
				}
				
				try {
					Thread.sleep(this.sleepMilliseconds);
				} catch (InterruptedException exception) {
					// ignore
				}
			}
			System.out.print(getSummary());
		}
		
		public String getSummary() {
			StringBuilder builder = new StringBuilder();
			builder.append("Thread ").append(this.getName()).append(":\n");
			builder.append("    Checked out=").append(this.numberOfResourcesCheckedOut).append('\n');
			builder.append("    Number of errors=").append(this.numberOfErrors).append('\n');
			return builder.toString();
		}
		
	}
}
