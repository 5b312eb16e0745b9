/*
 * Runs one named unit of work within an upgrade step and retries it until it succeeds or runs out
 * of attempts. Subclasses supply getResourceRequests, which is called again after each failed
 * attempt that will be retried, so the requests are rebuilt. execute wraps the work in an admin
 * API operation. The requests share a ResourceTransaction when there is more than one, or when the
 * single request's resource needs a change resource. In that case audit or TRS resources are
 * written through a shared listener before the commit. After success, counts of created, modified
 * and deleted resources are added to the step.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;

import java.io.IOException;
import java.util.List;

import org.apache.http.StatusLine;

abstract class UpgradeAction
{

	/**
	 * A failure on attempt n is rethrown only when n exceeds this value, so with a value of 3 the
	 * work is tried up to 4 times.
	 */
	private static final	int		maximumAttempts	= ProductDefinitionProperties.getIfMatchMaximumAttempts();

	private final AbstractUpgradeStep	upgradeStep;
	private final String				actionName;
	/**
	 * Starts as a non-null placeholder so isSuccessful is false until a run succeeds; afterwards
	 * it holds the latest failure.
	 */
	private		  Throwable				actionException	= new IllegalStateException("not executed");

	UpgradeAction (AbstractUpgradeStep upgradeStep, String actionName)
	{
		this.upgradeStep		= upgradeStep;
		this.actionName			= actionName;
	}

	abstract List<? extends AbstractResourceRequest> getResourceRequests()
			throws ProductDefinitionException;

	boolean isSuccessful()
	{
		if (actionException == null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Subclasses may return a lock to hold for one attempt; it is released in that attempt's
	 * finally block.
	 */
	UriLock getActionLockResource()
			throws ProductDefinitionException
	{
		return null;
	}

	void execute()
			throws ProductDefinitionException
	{
		ProductDefinitionUtils.startApiOperationWithoutVvc(ProductDefinitionUtils.getAdminHttpClient(), "UpgradeAction.execute", new ApiArguments("stepName", upgradeStep.getName(), "actionName", actionName));
		try
		{
			executeInApiOperation();
		}
		finally
		{
			ProductDefinitionUtils.finalizeApiOperation();
		}
	}
	
	private void executeInApiOperation()
			throws ProductDefinitionException
	{
		List<? extends AbstractResourceRequest> requests = getResourceRequests();
		ResourceTransaction transaction = null;
		if (isTransactionRequired(requests))
		{
			transaction = new ResourceTransaction(upgradeStep.getName());
		}
		// With no requests the action counts as successful without sending anything.
		if (requests.isEmpty())
		{
			actionException = null;
			return;
		}
		int numberOfAttempts = 0;
		UriLock actionLockResource = null;
		while(true)
		{
			// Transaction and listener are reapplied on every attempt because a retry may have
			// replaced the requests list.
			if (transaction != null)
			{
				for (AbstractResourceRequest request : requests)
				{
					request.setTransaction(transaction);
				}
			}
			AuditStorageRequestListener auditListener = null;
			if (isAnyResourceEligibleForAuditingOrTrs(requests))
			{
				auditListener = new AuditStorageRequestListener();
				for (AbstractResourceRequest request : requests)
				{
					request.setListener(auditListener);
				}
			}
			try
			{
				numberOfAttempts++;
				actionLockResource = getActionLockResource();
				ProductDefinitionUtils.executeResourceRequests(requests);
				if (auditListener != null)
				{
					auditListener.writeAuditResources(transaction);
				}
				if (transaction != null)
				{
					transaction.commit();
				}
				for (AbstractResourceRequest request : requests)
				{
					if (request instanceof CreateResourceRequest)
					{
						upgradeStep.addResourcesCreated(1);
					}
					else if (request instanceof UpdateResourceRequest)
					{
						upgradeStep.addResourcesModified(1);
					}
					else if (request instanceof DeleteResourceRequest)
					{
						upgradeStep.addResourcesDeleted(1);
					}
				}
				actionException = null;
				return;
			}
			catch (ProductDefinitionException exception)
			{
				actionException = exception;
				if (numberOfAttempts > maximumAttempts)
				{
					throw exception;
				}
				else if (exception.getCause() instanceof IOException)
				{
					// I/O failures are logged and followed by a two-unit sleep before the retry;
					// other failures use sleep(0).
					exception.log();
					UpgradeThread.sleep(2);
				}
				else
				{
					// A 404 ends the action without rethrowing, but actionException stays set, so
					// isSuccessful reports false.
					StatusLine statusLine = exception.getStatusLineForFirstInternalError();
					if (statusLine != null && statusLine.getStatusCode() == 404)
					{
						return;
					}
					exception.log();
					UpgradeThread.sleep(0);
				}
				requests = getResourceRequests();
			}
			catch (ResourceTransaction.CommitFailedException exception)
			{
				if (numberOfAttempts	> maximumAttempts)
				{
					// On the final commit failure the transaction is rolled back and aborted, and
					// the exception built from it, given the number of retries made, is thrown.
					actionException		=	transaction.rollbackAndAbort(exception, numberOfAttempts - 1);
					throw (ProductDefinitionException) actionException;
				}
				else
				{
					transaction.rollback();
					requests = getResourceRequests();
				}
			}
			finally
			{
				if (actionLockResource != null)
				{
					LockUtils.releaseLock(actionLockResource);
				}
			}
		}
	}

	/**
	 * A single request needs a transaction only if its resource requires a change resource; a null
	 * resource does not.
	 */
	private boolean isTransactionRequired (List<? extends AbstractResourceRequest> requests)
	{
		int numberOfRequests = requests.size();
		if (numberOfRequests == 0)
		{
			return false;
		}
		else if (numberOfRequests > 1)
		{
			return true;
		}
		else
		{
			AbstractPdRdfResource resource = (AbstractPdRdfResource) requests.iterator().next().getResource();
			if (resource == null)
			{
				return false;
			}
			return resource.isChangeResourceRequired();
		}
	}

	private boolean isAnyResourceEligibleForAuditingOrTrs (List<? extends AbstractResourceRequest> requests)
	{
		for (AbstractResourceRequest request : requests)
		{
			AbstractPdRdfResource resource = (AbstractPdRdfResource) request.getResource();
			if (resource != null && resource.isChangeResourceRequired())
			{
				return true;
			}
		}
		return false;
	}

}
