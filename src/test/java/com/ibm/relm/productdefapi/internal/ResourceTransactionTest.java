/*
 * Runs TransactionRunnable bodies against a fresh product's configuration version, inside one API
 * operation that is started before each test and finalized after it. A body writes by queuing an
 * update in a ResourceRequestCache bound to the runnable. One test checks that a failing body
 * undoes both the stored title and the held object's etag and leaves the transaction
 * uncommittable. The other forces a commit conflict by writing the same resource outside the
 * transaction. It shows that the body reruns until the configured retries are used up and then
 * fails with resource contention.
 */
package com.ibm.relm.productdefapi.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.relm.ple.service.Products;
import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.ThreadContext;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.protocol.BasicHttpContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.host.BrowserSession;

/** A transaction's body runs against a storage change set that is committed, retried after a conflict, or rolled back. */
public class ResourceTransactionTest {

	private Uri product;

	@Before
	public void createProductAndStartOperation() throws Exception {
		product = new Uri(Products.resource(Products.create(new BrowserSession("admin"), "Scooter")));
		ThreadContext.set(new BasicHttpContext(ProductDefinitionUtils.getAdminHttpContext()));
		// The operation must be open before any transaction runs. endOperation finalizes it under
		// @After, so it is finalized even when a test fails.
		ProductDefinitionUtils.startApiOperation(ProductDefinitionUtils.getAdminHttpClient(), "ResourceTransactionTest", null);
	}

	@After
	public void endOperation() {
		ProductDefinitionUtils.finalizeApiOperation();
		ThreadContext.set(null);
	}

	@Test
	public void aFailingBodyRollsBackItsWritesAndTheResourcesEtag() throws Exception {
		// The object is read before the transaction and kept, so the test can see what rollback
		// does to this same instance.
		final AbstractRdfResource held = read();
		final String etagBefore = held.getEtag();
		final ProductDefinitionException failure = new ProductDefinitionInternalException(
				new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, "the body failed"));
		TransactionRunnable<Object> runnable = new TransactionRunnable<Object>() {
			@Override
			Object runInTransaction() throws ProductDefinitionException {
				rename(this, held, "Changed");
				// The write inside the body has already changed the held object's etag.
				assertNotEquals(etagBefore, held.getEtag());
				throw failure;
			}
		};
		try {
			runnable.execute("failing");
			fail();
		} catch (ProductDefinitionException e) {
			// The body's exception is rethrown as the same instance.
			assertSame(failure, e);
		}
		// Rollback restored the held object's etag and left the stored title unchanged.
		assertEquals(etagBefore, held.getEtag());
		assertEquals("Scooter", read().getTitleString());
		try {
			// A transaction that has been rolled back cannot be committed afterwards.
			runnable.getTransaction().commit();
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void aCommitConflictRerunsTheBodyUntilTheRetriesAreUsedUp() throws Exception {
		final AtomicInteger attempts = new AtomicInteger();
		String committed = new TransactionRunnable<String>() {
			@Override
			String runInTransaction() throws ProductDefinitionException {
				// Each attempt reads the resource afresh and numbers its title, so the final title
				// shows which attempt was committed.
				rename(this, read(), "Attempt " + attempts.incrementAndGet());
				if (attempts.get() == 1) {
					// Only the first attempt writes outside the transaction, so only its commit
					// conflicts. The result is 2 attempts and the title "Attempt 2".
					changeOutsideTransaction();
				}
				return "done";
			}
		}.execute("conflicting once");
		assertEquals("done", committed);
		assertEquals(2, attempts.get());
		assertEquals("Attempt 2", read().getTitleString());

		attempts.set(0);
		final AtomicInteger abortNotices = new AtomicInteger();
		// The same listener instance is added on every attempt, yet exactly one notice is expected
		// after the retries run out.
		final ResourceTransaction.RollbackAndAbortListener listener = transaction -> abortNotices.incrementAndGet();
		try {
			new TransactionRunnable<Object>() {
				@Override
				Object runInTransaction() throws ProductDefinitionException {
					getTransaction().addRollbackAndAbortListener(listener);
					attempts.incrementAndGet();
					rename(this, read(), "Never committed");
					changeOutsideTransaction();
					return null;
				}
			}.execute("always conflicting");
			fail();
		} catch (ProductDefinitionException e) {
			assertEquals(e.getMessage(), ErrorDefinition.RESOURCE_CONTENTION, e.getFirstErrorDefinition());
		}
		// The body runs once plus once per allowed retry, so with N retries there are N + 1
		// attempts.
		assertEquals(ProductDefinitionProperties.getMaxRetriesForTransactionConflict() + 1, attempts.get());
		assertEquals(1, abortNotices.get());
		// No attempt was committed, and the last outside write is what remains stored.
		assertTrue(read().getTitleString().startsWith("Outside"));
	}

	private AbstractRdfResource read() throws ProductDefinitionException {
		return (AbstractRdfResource) ResourceUtils.getResource(product, ConfigurationVersionResource.class);
	}

	/**
	 * A new ResourceRequestCache bound to the runnable queues the update and executes it, so the
	 * write goes through the runnable's transaction.
	 */
	private static void rename(TransactionRunnable<?> runnable, AbstractRdfResource resource, String title) throws ProductDefinitionException {
		resource.setTitleString(title);
		ResourceRequestCache cache = new ResourceRequestCache(runnable, null);
		cache.addUpdateRequest(resource);
		cache.executeRequests();
	}

	/**
	 * Writes through ResourceUtils outside any runnable to give the pending commit a conflicting
	 * change, with nanoTime making the title differ on each call.
	 */
	private void changeOutsideTransaction() throws ProductDefinitionException {
		AbstractRdfResource outside = read();
		outside.setTitleString("Outside " + System.nanoTime());
		ResourceUtils.updateResource(outside);
	}
}
