package com.ibm.relm.ple.service.helper;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.ple.service.dimensions.BranchHelper;
import com.ibm.relm.ple.service.helper.json.JsonAuditLogBuilder;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.json.JSONObject;

import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Helper to defer adding branch name section to an audit log until the end of
 * the service method. This way, branch info can be gathered in a single API
 * call instead of separate API calls for each configuration context.
 */
public class DeferredBranchNames {
	private static final Logger log = Logger.getLogger(DeferredBranchNames.class);

	private final ProductDefinitionApi productDefApi;
	/**
	 * Kept in the order deferred. The same item version may be deferred more than once, each time
	 * with its own audit entry, and every such entry gets the name.
	 */
	private final List<Pair> deferredBranches = New.arrayList();

	/**
	 * @param productDefApi for getting branch names
	 */
	public DeferredBranchNames(ProductDefinitionApi productDefApi) {
		this.productDefApi = productDefApi;
	}

	/**
	 * @param auditEntry to receive the branch name
	 * @param itemVersion of where the audit entry is being logged
	 */
	public void deferAddingBranchName(JSONObject auditEntry, Uri itemVersion) {
		deferredBranches.add(new Pair(itemVersion, auditEntry));
	}

	/**
	 * Add the deferred branch names to the audit entries.
	 *
	 * Note that if this can't communicate with the product definition service
	 * then we'll just log a message and not throw in order to allow the change
	 * to complete.
	 */
	public void addDeferredBranchNames() {
		final JazzHttpClient client = RELMConfig.sharedHttpClient();
		final ResourceCache cache = new ResourceCache();
		// The set drops duplicate item versions so that one call fetches each of them once.
		final Set<Uri> deferredUris = deferredUriSet();
		try {
			productDefApi.getItemVersionsWithCachedDisplayOnlyProperties(client, deferredUris, cache);

			for (Pair pair : deferredBranches) {
				final ItemVersionResource itemVersion = cache.getItemVersionResource(pair.itemVersionUri);
				// An item version that is not in the cache leaves its audit entry without a branch
				// name rather than failing the whole batch.
				if (itemVersion != null) {
					final String branchName = BranchHelper.formatCompactBranchName(itemVersion);
					JsonAuditLogBuilder.addBranchName(pair.auditEntry, branchName);
				}
			}
			// Cleared only after a successful fetch. After a ProductDefinitionException the pairs
			// stay queued, so a later call tries them again.
			deferredBranches.clear();
		} catch (ProductDefinitionException e) {
			// Logged rather than rethrown so the surrounding change still completes.
			log.error(Messages.getServerString("DeferredBranchNames.FailedToGetBranchNamesForAudit"), e);
		}
	}

	private Set<Uri> deferredUriSet() {
		final Set<Uri> set = New.hashSet(deferredBranches.size());
		for (Pair pair : deferredBranches) {
			set.add(pair.itemVersionUri);
		}
		return set;
	}

	private static class Pair {
		private final Uri itemVersionUri;
		private final JSONObject auditEntry;

		public Pair(Uri itemVersionUri, JSONObject auditEntry) {
			this.itemVersionUri = itemVersionUri;
			this.auditEntry = auditEntry;
		}
	}
}
