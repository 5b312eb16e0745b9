/*
 * Freezes and unfreezes product branches through the product definition API, using the shared HTTP
 * client and a permission check before each change. Freezing marks the branch inactive; the
 * explicit form first loads the item version's tree into a cache and refuses unless that version
 * is the branch's tip. Unfreezing marks the branch active again under the given pinned mode and
 * returns the resulting item version from the cache filled by that call. API failures are rethrown
 * as message-box exceptions.
 */
package com.ibm.relm.ple.service.helper;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.ple.service.preview.FormatTitle;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PinnedMode;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;

import java.util.Map;

public class FreezeBranchHelper {

    private final ProductDefinitionApi productApi;


    public FreezeBranchHelper(ProductDefinitionApi  p) {
        this.productApi = p;
    }


    public void freezeBranch(Uri branchUri) {

        // Freezing needs the createSnapshot product permission, and the check runs before any
        // request is sent.
        SecurityContext.get().requireProductAction("createSnapshot");

        try {
            this.productApi.setBranchInactive(RELMConfig.sharedHttpClient(), branchUri, null);
        }
        catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        }
    }



    public void freezeBranchExplicit(Uri itemVersionUri, Uri branchUri) {

        SecurityContext.get().requireProductAction("createSnapshot");

        try {
            ResourceCache cache = new ResourceCache();
            // Loads the decomposition tree into the fresh cache so the item version and its cached
            // display-only properties can be read below without a separate fetch.
            productApi.getDecompositionTree(RELMConfig.sharedHttpClient(), itemVersionUri, -1, Uri.EMPTY_SET, cache);
            ItemVersionResource itemVersion = cache.getItemVersionResource(itemVersionUri);

            Map<String,Object> cachedDisplayProps = itemVersion.getCachedDisplayOnlyProperties();
            Boolean isTip = (Boolean)cachedDisplayProps.get("isTipVersion");

            // Make sure we are freezing the tip version of the branch.
            if (isTip != true) {
                // Freezing a version whose isTipVersion flag is not true is refused with an error
                // box, and the message reports newer snapshots on the branch; nothing has been
                // changed at this point.
                throw new MessageBoxException(MessageBoxException.Type.ERROR,
                        Messages.getClientString("FreezeBranchHelper.FreezeFailedNewerSnapshots", FormatTitle.forProduct(itemVersion)))
                    .setExplanation(Messages.getClientString("FreezeBranchHelper.FreezeFailedNewerSnapshots$explanation"))
                    .setUserAction(Messages.getClientString("FreezeBranchHelper.FreezeFailedNewerSnapshots$useraction"));
            }

            // Delegates to freezeBranch, which repeats the permission check and marks the branch
            // inactive.
            freezeBranch(branchUri);
        }
        catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        }
    }


    public ItemVersionResource unfreezeBranch(Uri branch, PinnedMode pinnedMode) {

        // Unfreezing checks the modify permission instead of createSnapshot.
        SecurityContext.get().requireProductAction("modify");

        try {
            ResourceCache cache = new ResourceCache();
            Uri newItemUri = this.productApi.setBranchActive(RELMConfig.sharedHttpClient(), branch, pinnedMode, cache);
            return cache.getItemVersionResource(newItemUri);
        }
        catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        }

    }

}
