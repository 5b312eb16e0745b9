/*
 * Debug stress test that starts three threads, each of which keeps checking out its own item
 * version onto a brand-new branch dimension for a set duration. Each thread first creates and
 * checks in one item version, then loops, building a fresh dimension title every round. runTest
 * returns once the threads are started.
 */
package com.ibm.relm.productdefapi.service.debug;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PinnedMode;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.team.jfs.app.ThreadContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

public class ConcurrentCreateBranchForNewDimensionTest implements DebugTest {

	private static class CreateBranchThread extends Thread {
		
		/**
		 * Field initializers run in the constructor on the thread that calls runTest, so this
		 * copies that caller's ThreadContext and the next field captures its client; run later
		 * installs both on the new thread.
		 */
		private HttpContext httpContext = new BasicHttpContext(ThreadContext.get());
		private HttpClient httpClient = ProductDefinitionUtils.getHttpClient();
		private long durationMilliseconds;
		private Logger logger = ProductDefinitionUtils.getLogger();

		CreateBranchThread(String name, long durationMilliseconds) {
			super(name);
			this.durationMilliseconds = durationMilliseconds;
		}
		
		@Override
		public void run() {
			 
			logger.info("Thread " + this.getName() + " starting...");
			// Installed before the API object is obtained and before any request, so this thread
			// works with the creating thread's context and client.
			ThreadContext.set(httpContext);
			ProductDefinitionUtils.setHttpClient(httpClient);
			Long startTimeMillis = System.currentTimeMillis();
			ProductDefinitionApi pdApi = ProductDefinitionApiFactory.getProductDefinitionApi();
			// 1. create an item version with no dimensions
			ItemVersionResource itemVersionResource = null;
			// Counts rounds, not successes: it is incremented whether the check-out succeeded or
			// failed, so a title that failed is never reused.
			int dimensionNumber = 1;
			try {
				ResourceCache resourceCache = new ResourceCache();
				Uri itemVersionUri = pdApi.createItemVersion(httpClient, null, null, new ItemVersionResource("Created by " + this.getName()), null).getVersionedObject().getFrontsideUri();
				// Only a checked-in version can be checked out.
				itemVersionResource = pdApi.getResource(httpClient, pdApi.checkInItemVersion(httpClient, null, itemVersionUri), ItemVersionResource.class);
				logger.info("Created item version " + itemVersionUri.asUriString());
			} catch (ProductDefinitionException exception) {
				System.err.println(exception.getMessage());
				// Without a checked-in version there is nothing to branch from, so the thread ends
				// without entering the loop.
				return;
			}
			
			// 2. check out the resource using a new dimension
			while (true) {
				long currentDuration = System.currentTimeMillis() - startTimeMillis;
				if (currentDuration > this.durationMilliseconds) {
					break;
				}
				try {
					// dimensions must use a unique name! Make each thread use different dimension names
					String dimensionTitle = "Thread " + this.getName() + " dimension " + Integer.toString(dimensionNumber);
					VvcDimensionResource dimensionResource = new VvcDimensionResource(dimensionTitle);
					Map<VvcDimensionResource, VvcEnumerationValueResource> branchDimensions = new HashMap<VvcDimensionResource, VvcEnumerationValueResource>();
					branchDimensions.put(dimensionResource, new VvcEnumerationValueResource(dimensionTitle + " value 1"));
					// Every round branches from the same checked-in version, never from an earlier
					// round's result.
					Uri checkedOutUri = pdApi.checkOutItemVersion(httpClient, null, itemVersionResource.getFrontsideUri(), branchDimensions).getFrontsideUri();
					logger.info("Checked out " + checkedOutUri.asUriString() + " for new branch using " + dimensionTitle);
				} catch (ProductDefinitionException exception) {
					// an internal error ends the loop; other errors are ignored
					if (exception.getFirstInternalErrorDefinition().equals(ErrorDefinition.INTERNAL_ERROR_FOR_LOG)) {
						break;
					}
				}
				dimensionNumber++;
			}
			
			logger.info("Thread " + this.getName() + " completed.");		
		}		
	}

	@Override
	public void runTest() throws ProductDefinitionException, IOException {
		// All three threads share this duration and are started without being joined, so runTest
		// returns while they are still running.
		long durationMillis = 600000; // 10 minutes
		CreateBranchThread thread1 = new CreateBranchThread("createBranch1", durationMillis);
		CreateBranchThread thread2 = new CreateBranchThread("createBranch2", durationMillis);
		CreateBranchThread thread3 = new CreateBranchThread("createBranch3", durationMillis);
		thread1.start();
		thread2.start();
		thread3.start();
	}

}
