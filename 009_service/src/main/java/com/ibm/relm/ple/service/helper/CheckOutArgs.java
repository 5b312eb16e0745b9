/*
 * A fluent holder of check-out options, namely a context parent part and a pin mode defaulting to
 * UNCHANGED, that it converts into the API's CheckOutArguments.
 */
package com.ibm.relm.ple.service.helper;

import com.ibm.relm.productdefapi.CheckOutArguments;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PinnedMode;
import com.ibm.relm.productdefapi.Uri;

public class CheckOutArgs {

	private Uri contextParentPartUri;
	private PinnedMode pinnedMode = PinnedMode.UNCHANGED;

	public CheckOutArgs() {
		// no contextParentPartUri, PinnedMode.UNCHANGED
	}

	public CheckOutArgs(Uri partUri) {
		// Uri.EMPTY is compared by identity and stored as null, so part() returns null when there
		// is no part.
		contextParentPartUri = partUri == Uri.EMPTY ? null : partUri;
	}

	public CheckOutArgs part(Uri contextParentPartUri) {
		this.contextParentPartUri = contextParentPartUri == Uri.EMPTY ? null : contextParentPartUri;
		return this;
	}

	public CheckOutArgs pinned(PinnedMode pinnedViewMembers) {
		pinnedMode = pinnedViewMembers;
		return this;
	}

	public Uri part() {
		return contextParentPartUri;
	}

	public PinnedMode pinned() {
		return pinnedMode;
	}

	public ItemVersionResource contents() {
		// Always returns null.
		return null;
	}

	public CheckOutArguments asApiCheckOutArgs(ItemVersionResource itemVersion) {
		// This overload passes only the version's URI; the stored pin mode is not included.
		return new CheckOutArguments(itemVersion.getFrontsideUri());
	}

	public CheckOutArguments asApiCheckOutArgs(Uri itemVersionUri) {
		// Carries the stored pin mode; the third argument is always null.
		return new CheckOutArguments(itemVersionUri, pinnedMode, null);
	}
}
