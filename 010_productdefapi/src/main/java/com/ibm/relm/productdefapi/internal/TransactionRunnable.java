package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Class which executes code inside a transaction. The execution is captured inside a method whose value is returned in case of success.
 * 
 */
abstract class TransactionRunnable<T> {

	/** Transaction value */
	private ResourceTransaction transaction;

	/** Uri Locks granted for resource URIs during execution */
	private final Map<Uri, UriLock> lockResourceForUriRequiringLock = new HashMap<Uri, UriLock>();

	/**
	 * Constructor
	 */
	TransactionRunnable() {
		// This stays null until execute runs, which is what getTransaction reports before then.
		transaction = null;
	}

	/**
	 * Executes the code in this class inside a transaction with the passed name as the transaction name but no locking of resources is performed.
	 * 
	 * @param transactionName Name assigned to transaction
	 * @return value returned by transaction
	 * @throws ProductDefinitionException
	 */
	T execute(String transactionName) throws ProductDefinitionException {
		return execute(transactionName, Uri.EMPTY_SET);
	}

	/**
	 * Executes the code in this class inside a transaction with the passed name as the transaction name. Each passed resource URI is locked with a Uri Lock for the
	 * duration of the execution. A commit conflict causes a rollback and a retry, up to the configured maximum number of retries.
	 * 
	 * @param transactionName Name assigned to transaction
	 * @param resourceUrisRequiringLock Resources requiring a Uri Lock
	 * @return value returned by transaction
	 * @throws ProductDefinitionException
	 */
	T execute(String transactionName, Collection<Uri> resourceUrisRequiringLock) throws ProductDefinitionException {
		final int maxRetries = ProductDefinitionProperties.getMaxRetriesForTransactionConflict();
		int numberOfRetries = 0;
		T ret;
		// Each execute call starts a new transaction. Retries reuse it after a rollback.
		transaction = new ResourceTransaction(transactionName);

		try {
			// Grant necessary Uri Locks
			for (Uri uri : resourceUrisRequiringLock) {
				// Locks are granted once, before the first attempt, and are held across retries.
				// If a grant fails, the finally block still releases the locks already granted.
				lockResourceForUriRequiringLock.put(uri, LockUtils.grantLock(uri));
			}
			while (true) {
				try {
					// After a rollback the whole body runs again, so runInTransaction must be
					// repeatable. With maxRetries of 3 there are at most 4 attempts.
					ret = runInTransaction();
					transaction.commit();
					break;
				} catch (ProductDefinitionException exception) {
					// Errors from the body or from the commit are not retried. The exception
					// returned by the rollback is thrown.
					throw transaction.rollbackAndAbort(exception);
				} catch (ResourceTransaction.CommitFailedException exception) {
					if (numberOfRetries >= (maxRetries)) {
						throw transaction.rollbackAndAbort(exception, numberOfRetries);
					}
					else {
						numberOfRetries++;
						transaction.rollback();
					}
				}
			}
		} finally {
			// This also releases locks taken through grantLock during the run. Clearing the map
			// lets the instance be executed again.
			for (UriLock lockResource : lockResourceForUriRequiringLock.values()) {
				LockUtils.releaseLock(lockResource);
			}
			lockResourceForUriRequiringLock.clear();
			transaction.close();
		}
		return ret;
	}

	/**
	 * Returns the value of the transaction
	 * 
	 * @return transaction instance or null if {@link #execute(String)} has not been called
	 */
	ResourceTransaction getTransaction() {
		return transaction;
	}

	/**
	 * Code to execute inside transaction
	 * 
	 * @throws ProductDefinitionException
	 */
	abstract T runInTransaction() throws ProductDefinitionException;

	/**
	 * Grants a lock during the execution of this runnable
	 * 
	 * @param resourceRequiringLockUri URI of resource requiring lock
	 * @throws ProductDefinitionException
	 */
	void grantLock(Uri resourceRequiringLockUri) throws ProductDefinitionException {
		// URIs that are already locked are skipped, so a retried body that asks again does not
		// request a second lock.
		if (!lockResourceForUriRequiringLock.containsKey(resourceRequiringLockUri)) {
			lockResourceForUriRequiringLock.put(resourceRequiringLockUri, LockUtils.grantLock(resourceRequiringLockUri));
		}
	}

}
