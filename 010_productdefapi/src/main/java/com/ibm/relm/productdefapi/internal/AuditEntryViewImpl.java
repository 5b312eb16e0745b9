package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.AuditEntryView;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceSummary;
import com.ibm.relm.productdefapi.Uri;

import java.io.PrintStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base class for view related audit entries
 */
abstract class AuditEntryViewImpl extends AuditEntryImpl implements
		AuditEntryView {
	/**
	 * View related audit info constructor.
	 * 
	 * @param trsChangeResource
	 *            the TrsChangeResource whose audit info is represented in this class
	 * @param view
	 *            the URI of the View resource that was created/deleted/modified
	 * @throws ProductDefinitionException
	 */
	AuditEntryViewImpl(TrsChangeResource trsChangeResource, Uri view)
			throws ProductDefinitionException {
		super(trsChangeResource);
		// A null view is rejected here, so getView and the summary lookup can always rely on a
		// view URI.
		if (view == null) {
			throw new NullPointerException("null view");
		}
		this.view = view;
	}

	Uri getView() {
		return view;
	}

	@Override
	public Set<Uri> getAssociatedJazzUsers() throws ProductDefinitionException {
		Set<Uri> users = new HashSet<Uri>();
		users.addAll(super.getAssociatedJazzUsers());
		// viewSummary is null until processOtherResourceSummaries runs. Until then only the base
		// entry's users are returned.
		if (viewSummary != null && viewSummary instanceof JazzUsersAssociation) {
			users.addAll(((JazzUsersAssociation) viewSummary).getAssociatedJazzUsers());
		}
		return users;
	}

	@Override
	Set<Uri> getOtherResourceSummaryUris() {
		// Immutable singleton, so a subclass that adds URIs must copy it first, as
		// AuditEntryPartImpl does.
		return Collections.singleton(view);
	}
	
	@Override
	void processOtherResourceSummaries(Map<Uri, ResourceSummary> resourceSummaries) {
		if (view != null) {
			// A missing map entry leaves viewSummary null.
			viewSummary = resourceSummaries.get(view);
		}
	}

	@Override
	public ResourceSummary getViewSummary() {
		return viewSummary;
	}

	/**
	 * Print for view related audit info.
	 */
	@Override
	public void print(PrintStream out) {
		super.print(out);
		printResourceSummary(out, "View summary:", viewSummary);
	}


	private Uri view;
	private ResourceSummary viewSummary;
}
