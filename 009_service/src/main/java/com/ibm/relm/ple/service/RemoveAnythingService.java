/*
 * Removes content at a list of sites, deletes it, or does both, as chosen by two optional POST
 * flags. It then passes that choice, with the sites decoded from the required sites JSON, to the
 * add/remove helper.
 */
package com.ibm.relm.ple.service;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.ple.service.helper.AddRemoveHelper;
import com.ibm.relm.ple.service.helper.RemoveType;
import com.ibm.relm.ple.service.helper.Site;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Removes and/or deletes the content at the given sites.
 */

public class RemoveAnythingService extends RmpsFrontService {
	private final AddRemoveHelper addRemoveHelper;

	public RemoveAnythingService() {
		super();

		this.addRemoveHelper = ApiFactory.addRemoveHelper();
	}

	@Override
	protected void rmpsPost(HttpRequest request, HttpResponse response)
			throws JfsException, RmpsRuntimeException {
		preventCSRF(request);
		// Interpret the remove type parameters
		final boolean andDelete = Boolean.parseBoolean(getOptionalParameter(request, "andDelete"));
		final String sAndRemove = getOptionalParameter(request, "andRemove");
		final RemoveType removeType;

		// No "andRemove" parameter: always remove, and delete if requested
		if (sAndRemove == null) {
			// Example: andDelete=true with no andRemove gives REMOVE_AND_DELETE; with andDelete
			// absent or anything but true, the result is REMOVE_ONLY.
			removeType = andDelete ? RemoveType.REMOVE_AND_DELETE : RemoveType.REMOVE_ONLY;
		}

		// Without removal, only delete
		else {
			final boolean andRemove = Boolean.parseBoolean(sAndRemove);
			// An andRemove value that does not parse as true, such as "false" or "no", gives
			// DELETE_ONLY whatever andDelete says; andRemove=true behaves like the missing case.
			removeType = andRemove ? (andDelete ? RemoveType.REMOVE_AND_DELETE
					: RemoveType.REMOVE_ONLY) : RemoveType.DELETE_ONLY;
		}

		final List<Site> sites = Site.sitesFromJson(getRequiredParameter(request, "sites"));

		this.addRemoveHelper.removeAnything(
				RELMConfig.sharedHttpClient(), 
				removeType, 
				sites);
	}
}
