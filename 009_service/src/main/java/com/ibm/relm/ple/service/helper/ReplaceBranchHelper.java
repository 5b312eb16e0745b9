/*
 * Lists an item's branch tips and switches a part to another branch. replaceBranch requires the
 * "branch" permission and has the part within the given configuration use the branch.
 * getBranchTips goes from an item version to its item, and getBranchTipsForItem loads the tip
 * version of each branch into the cache. getNewestBranchTipAcrossBranches sorts those tips with
 * ItemVersionDateComparator and returns the last, the greatest under that comparator.
 */
package com.ibm.relm.ple.service.helper;

import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.relm.productdefapi.ItemResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PartContext;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.util.New;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;

public class ReplaceBranchHelper {
	
	private final ProductDefinitionApi api;
	
	public ReplaceBranchHelper(ProductDefinitionApi productApi) {
		this.api = productApi;
	}

	public void replaceBranch(HttpClient httpClient, Uri contextConfigUri, Uri contextPartUri, Uri branchUri) throws ProductDefinitionException {
		SecurityContext.get().requireProductAction("branch");
		api.useBranchInPart(httpClient, new PartContext(contextConfigUri, contextPartUri), branchUri);
	}

	public List<ItemVersionResource> getBranchTips(HttpClient httpClient, Uri itemVersionUri, ResourceCache cache) throws ProductDefinitionException {
		ItemVersionResource itemVersion = api.getResource(httpClient, itemVersionUri, ItemVersionResource.class);
		Uri itemUri = itemVersion.getConceptUri();
		return getBranchTipsForItem(httpClient, itemUri, cache);
	}
	
	public List<ItemVersionResource> getBranchTipsForItem(HttpClient httpClient, Uri itemUri, ResourceCache cache) throws ProductDefinitionException {
		ItemResource item = api.getResource(httpClient, itemUri, ItemResource.class);
		// Tips come out in the map's value order, one per branch, so callers should not rely on
		// their order.
		Map<Uri, Uri> branchToTipMap = item.getTipItemVersionUrisForBranches();
		List<ItemVersionResource> tips = New.arrayList();
		for (Uri tipUri : branchToTipMap.values()) {
			ItemVersionResource tipItemVersion = api.getItemVersionWithCachedDisplayOnlyProperties(httpClient, tipUri, cache);
			tips.add(tipItemVersion);
		}
		return tips;
	}

	public ItemVersionResource getNewestBranchTipAcrossBranches(HttpClient httpClient, Uri itemUri, ResourceCache cache) throws ProductDefinitionException {
		List<ItemVersionResource> branchTipsForItem = getBranchTipsForItem(httpClient, itemUri, cache);
		Collections.sort(branchTipsForItem, ItemVersionDateComparator.getInstance());
		// An item with no branches leaves the list empty, and get(-1) then throws
		// IndexOutOfBoundsException.
		return branchTipsForItem.get(branchTipsForItem.size() - 1);
	}
}
