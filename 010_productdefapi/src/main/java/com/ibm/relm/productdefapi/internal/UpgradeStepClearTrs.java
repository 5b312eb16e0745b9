/*
 * Upgrade step that resets the built-in tracked resource set and then deletes every change log
 * resource found by a type query. The first action runs under a lock on the TRS URI and sets the
 * TRS's most recent and oldest change log references to null. Each change log is then removed in
 * its own action. Counts of modified and deleted resources are reported at the end.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

import java.util.Collections;
import java.util.List;
import java.util.Set;

class UpgradeStepClearTrs extends AbstractUpgradeStep {

	UpgradeStepClearTrs() {
		super("5.0_CLEAR_TRS", false);
	}
	
	@Override
	void performUpgrade() throws ProductDefinitionException {
		// Running this before the deletes means the TRS stops referring to change logs before they
		// are removed.
		this.clearTrs();
		Set<Uri> changeLogUris = this.queryChangeLogs();
		for (Uri changeLogUri : changeLogUris) {
			this.deleteChangeLog(changeLogUri);
		}
		this.reportResourcesModified();
		this.reportResourcesDeleted();
	}

	private void clearTrs() throws ProductDefinitionException {
		UpgradeAction upgradeAction = new UpgradeAction(this, "clear TRS") {
			@Override
			List<? extends AbstractResourceRequest> getResourceRequests()  throws ProductDefinitionException {
				Uri trsUri = TrackedResourceSetResource.getBuiltInTrackedResourceSetUri();
				// The finally block releases the lock even when reading the resource fails, and
				// the update request is built while the lock is held.
				UriLock lockResource = LockUtils.grantLock(trsUri);
				try {
					TrackedResourceSetResource trsResource = ResourceUtils.getResource(trsUri, TrackedResourceSetResource.class);
					trsResource.setMostRecentChangeLog(null);
					trsResource.setOldestChangeLogUri(null);
					return Collections.singletonList(new UpdateResourceRequest(trsResource));
				} finally {
					LockUtils.releaseLock(lockResource);
				}
			}
		};
		upgradeAction.execute();
	}

	private Set<Uri> queryChangeLogs() throws ProductDefinitionException {
		// The query needs an open API operation, and finalizeApiOperation in the finally block
		// closes it whether the query succeeds or throws.
		ProductDefinitionUtils.startApiOperationWithoutVvc(ProductDefinitionUtils.getAdminHttpClient(), "UpgradeStepDeleteViews.queryViews", null);
		try {
			return QueryUtils.queryResourcesOfSpecifiedType(RdfConstants.TRS_RDF_TYPE_CHANGELOG);
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();
		}
	}

	private void deleteChangeLog(final Uri changeLogUri) throws ProductDefinitionException {
		UpgradeAction upgradeAction = new UpgradeAction(this, "clear TRS") {
			@Override
			List<? extends AbstractResourceRequest> getResourceRequests()  throws ProductDefinitionException {
				return Collections.singletonList(new DeleteResourceRequest(changeLogUri, null)); // no etag check - don't worry if someone else modifies/deletes change logs
			}
		};
		upgradeAction.execute();
	}

}
