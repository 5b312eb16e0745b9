/*
 * Upgrade step that finds every snapshot resource with a type query and deletes each one in a
 * separate action named after its URI, then reports the deletions. The query runs inside an admin
 * API operation that finalizeApiOperation closes even when the query throws.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

import java.util.Collections;
import java.util.List;
import java.util.Set;

class UpgradeStepDeleteSnapshots extends AbstractUpgradeStep {

	UpgradeStepDeleteSnapshots() {
		super("5.0_DELETE_SNAPSHOTS", false);
	}
	
	@Override
	void performUpgrade() throws ProductDefinitionException {
		Set<Uri> snapshotUris = this.querySnapshots();
		for (Uri snapshotUri : snapshotUris) {
			this.deleteSnapshot(snapshotUri);
		}
		this.reportResourcesDeleted();
	}

	private Set<Uri> querySnapshots() throws ProductDefinitionException {
		ProductDefinitionUtils.startApiOperationWithoutVvc(ProductDefinitionUtils.getAdminHttpClient(), "UpgradeStepDeleteViews.querySnapshots", null);
		try {
			return QueryUtils.queryResourcesOfSpecifiedType(RdfConstants.PD_EXT_RDF_TYPE_SNAPSHOT);
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();
		}
	}

	private void deleteSnapshot(final Uri snapshotUri) throws ProductDefinitionException {
		// One action per snapshot, so each delete request is issued separately, and the action
		// name carries the URI of the snapshot it deletes.
		UpgradeAction upgradeAction = new UpgradeAction(this, new StringBuilder("Delete ").append(snapshotUri).toString()) {
			@Override
			List<? extends AbstractResourceRequest> getResourceRequests()  throws ProductDefinitionException {
				return Collections.singletonList(new DeleteResourceRequest(snapshotUri, null)); // no etag check - don't worry if someone else modifies/deletes snapshots
			}
		};
		upgradeAction.execute();
	}

}
