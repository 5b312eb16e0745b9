/*
 * Shared commit listener, built lazily under the class lock; each commit it is notified of
 * requests a tracked resource set update, passing false.
 */
package com.ibm.relm.productdefapi.internal;

class TrsCommitListener implements ResourceTransaction.CommitListener
{

	private static TrsCommitListener _INSTANCE;

	static synchronized TrsCommitListener getInstance()
	{
		if (_INSTANCE == null)
		{
			_INSTANCE = new TrsCommitListener();
		}
		return _INSTANCE;
	}

	@Override
	public void notifyCommitted(ResourceTransaction transaction)
	{
		TrackedResourceSetUpdater.requestTrsUpdate(false);
	}

}
