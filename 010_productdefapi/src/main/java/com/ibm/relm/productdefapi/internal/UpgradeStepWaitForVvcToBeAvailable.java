package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;

/**
 * This upgrade step waits for VVC to finish its initialization 
 * so that we can be sure we know the PD purpose dimension's 
 * URI once we actually need it.
 */
class UpgradeStepWaitForVvcToBeAvailable extends AbstractUpgradeStep {

	UpgradeStepWaitForVvcToBeAvailable() {
		super("wait.for.vvc", false); //$NON-NLS-1$
	}

	@Override
	void performUpgrade() throws ProductDefinitionException {
		
		// The API monitor is cleared (and the TRS updater is started) in a
		// finally block in UpgradeThread.run(), so we don't have to do it here.
		while (true) {
			// There is no attempt limit. The upgrade thread stays here until VVC is available, and
			// failures are logged rather than thrown, so the retry count in UpgradeThread never
			// applies.
			try {
				ProductDefinitionUtils.startApiOperation(
						ProductDefinitionUtils.getAdminHttpClient(), "UpgradeThread.waitForVvcToBeAvailable", //$NON-NLS-1$
						null);
				VvcApi vvcApi = ProductDefinitionUtils.getVvcApi();
				if (vvcApi.isAvailableForUse()) {
					// The value is discarded; this only makes sure the PD purpose
					// dimension URI can be resolved. Don't remove it.
					VvcAdminUtils.getPdPurposeDimensionUri();
					return;
				}
			} catch (ProductDefinitionException exception) {
				exception.log();
			} finally {
				ProductDefinitionUtils.finalizeApiOperation();
			}
				
			try {
				// Polls every 20 seconds. An interrupt ends the wait and fails the step.
				Thread.sleep(20000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new ProductDefinitionInternalException(e);
			}
		}
	}

	@Override
	boolean alwaysRun() {
		return true;
	}
}
