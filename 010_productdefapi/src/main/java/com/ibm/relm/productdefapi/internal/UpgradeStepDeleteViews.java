/*
 * Deletes every item version view found by a type query and re-homes that view's parts on the item
 * version that owned it. Each view is handled by its own UpgradeAction, whose request list deletes
 * the view and its TRS change records and updates the item version and parts. Modified and deleted
 * counts are reported once all views are done.
 */
package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Literal;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Upgrade step that deletes views.
 * 
 * During execution a query is performed to find all item version views. An
 * upgrade action is executed for each view.
 */
class UpgradeStepDeleteViews extends AbstractUpgradeStep {

	/**
	 * Create this upgrade step.
	 */
	UpgradeStepDeleteViews() {
		super("5.0_DELETE_VIEWS", false);
	}

	@Override
	void performUpgrade() throws ProductDefinitionException {
		for (Uri viewUri : queryViews()) {
			processView(viewUri);
		}
		reportResourcesModified();
		reportResourcesDeleted();
	}

	/**
	 * @return the URIs for the current item version views.
	 */
	private Set<Uri> queryViews() throws ProductDefinitionException {
		// The query runs inside an administrator API operation, and the finally block ends that
		// operation even when the query throws.
		ProductDefinitionUtils.startApiOperationWithoutVvc(
				ProductDefinitionUtils.getAdminHttpClient(),
				"UpgradeStepDeleteViews.queryViews", null); //$NON-NLS-1$
		try {
			return QueryUtils
					.queryResourcesOfSpecifiedType(RdfConstants.PD_RDF_TYPE_VIEW);
		} finally {
			ProductDefinitionUtils.finalizeApiOperation();
		}
	}

	/**
	 * Processes a single view.
	 * 
	 * @param viewUri
	 *            The view to be processed.
	 */
	private void processView(final Uri viewUri)
			throws ProductDefinitionException {
		UpgradeAction upgradeAction = new UpgradeAction(this, "Delete view " //$NON-NLS-1$
				+ viewUri) {
			@Override
			List<? extends AbstractResourceRequest> getResourceRequests()
					throws ProductDefinitionException {
				List<AbstractResourceRequest> requests = new ArrayList<AbstractResourceRequest>();

				ViewResource view = ResourceUtils.getResource(viewUri,
						ViewResource.class);

				// Audit and TRS are switched off on each resource this action deletes or updates,
				// here and for the item version and parts below.
				view.disableAudit();
				view.disableTrs();
				requests.add(new DeleteResourceRequest(view));

				for (Uri trsChangeUri : QueryUtils
						.queryTrsChangesForUri(viewUri)) {
					requests.add(new DeleteResourceRequest(trsChangeUri, null));
				}

				Set<Uri> partUris = view.getPartUris();
				InternalItemVersionResource itemVersion = ResourceUtils
						.getResource(view.getItemVersionUri(),
								ItemVersionResource.class);
				// This clears the whole view list on the item version, not just this view's URI.
				itemVersion.setViewUris(Uri.EMPTY_SET);
				itemVersion.disableAudit();
				itemVersion.disableTrs();
				requests.add(new UpdateResourceRequest(itemVersion));

				if (!partUris.isEmpty()) {
					// The parts are attached to the item version, and each part's owner is set to
					// the item version's frontside URI.
					itemVersion.addPartUris(partUris);
					for (Uri partUri : partUris) {
						InternalPartResource part = ResourceUtils.getResource(
								partUri, PartResource.class);
						part.setOwnerUri(itemVersion.getFrontsideUri());

						// The old extension flag is migrated only when the OSLC mutability
						// property is absent. A missing flag counts as mutable, and a flag of true
						// becomes setImmutable(true) once the old statement is removed.
						if (part.getObjectLiteral(
								RdfConstants.OSLC_CONFIG_MUTABLE, false) == null) {
							Literal literal = part.getObjectLiteral(
									RdfConstants.PD_EXT_IMMUTABLE, false);
							boolean immutable = literal == null ? false
									: literal.getBoolean();
							part.removeStatements(RdfConstants.PD_EXT_IMMUTABLE);
							part.setImmutable(immutable);
						}

						part.disableAudit();
						part.disableTrs();
						requests.add(new UpdateResourceRequest(part));
					}
				}

				return requests;
			}
		};
		upgradeAction.execute();
	}
}
