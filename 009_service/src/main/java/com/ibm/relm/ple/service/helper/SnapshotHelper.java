/*
 * Wraps ProductDefinitionApi for snapshot work: it lists the item versions on one branch, lists
 * them across every branch of a part's item, and switches a part to a new item version. The branch
 * lookup queries version URIs and then turns them into resources through the caller's
 * ResourceCache. The part-level lookup goes from part to item to branches, and runs the branch
 * lookup once per branch.
 */
package com.ibm.relm.ple.service.helper;

import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.productdefapi.ItemResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PartContext;
import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.util.New;

import java.util.List;
import java.util.Set;

import org.apache.http.client.HttpClient;

public class SnapshotHelper {

    private final ProductDefinitionApi productApi;
    
    public SnapshotHelper(ProductDefinitionApi productApi) {
        this.productApi = productApi;
    }
    
    public List<ItemVersionResource>  getAllItemVersionsForBranch(HttpClient client, Uri branchUri, ResourceCache cache) throws ProductDefinitionException
    {   
        // The query returns only URIs; the cache turns them into resources.
        Set<Uri> itemVersionsForBranch = productApi.queryItemVersionsForBranch(client, branchUri, cache);
        return cache.getItemVersionResources(itemVersionsForBranch);
    }
    
    public List<ItemVersionResource>  getAllItemVersionsForPart(HttpClient client, Uri partUri, ResourceCache cache) throws ProductDefinitionException
    {
        PartResource part = productApi.getResource(client, partUri, PartResource.class);
        Uri itemUri = part.getItemUri();
        
        ItemResource item = productApi.getResource(client, itemUri, ItemResource.class);
        Set<Uri> allBranchUris = item.getBranchAbsoluteUris();
        
        // Sizes the list for about 20 versions per branch, and it grows when more come back.
        List<ItemVersionResource> allItemVersions = New.arrayList(allBranchUris.size() * 20); 
        for (Uri branchUri : allBranchUris) {
            allItemVersions.addAll(getAllItemVersionsForBranch(client, branchUri, cache));
        }
        
        return allItemVersions;
    }

    /**
     * Uses the new version in place of the old one in the part, with the parent version as the
     * context the part is read in. The part stays the same, so its URI is returned.
     */
    public Uri useSnapshot(HttpClient client, Uri parentVersionUri, Uri partUri, CheckOutArgs args,
            Uri oldItemVersionUri, Uri newItemVersionUri)
    {
        // Checks the modify permission before any change reaches the API.
        SecurityContext.get().requireProductAction("modify");
        try {
            // The part is read in the parent version, and only the new item version is passed to
            // the API.
            productApi.useVersionInPart(client, new PartContext(parentVersionUri, partUri), newItemVersionUri);
            return partUri;
        } catch (ProductDefinitionException e) {
            // Maps the API failure to a message box exception through ExceptionMap.
            throw ExceptionMap.asMessageBoxException(e);
        }
    }

}
