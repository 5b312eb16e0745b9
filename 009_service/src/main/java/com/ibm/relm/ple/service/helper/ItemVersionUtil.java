package com.ibm.relm.ple.service.helper;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.ple.service.PlePredictates;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PartResource;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.ViewResource;
import com.ibm.relm.productdefapi.internal.AbstractPdRdfResource;
import com.ibm.relm.productdefapi.internal.AbstractRdfResource;
import com.ibm.relm.productdefapi.internal.AbstractResource;
import com.ibm.relm.util.New;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

/**
 * Utility methods for products.
 */
public class ItemVersionUtil {
    
    private static final Logger log = Logger.getLogger(ItemVersionUtil.class);
    
    /**
     * A null cache, for callers to pass when no cache is used.
     */
    public static final ResourceCache NO_CACHE = null;
    private final ProductDefinitionApi productApi;
    
    public ItemVersionUtil(ProductDefinitionApi productApi) {
        this.productApi = productApi;
    }

    /**
     * @return The product's title iff the resource has one; otherwise the empty string.
     */
    public static String title(AbstractRdfResource resource) {
        try {
            return resource.getTitleString();
        } catch (ProductDefinitionException e) {
            log.debug("No title could be found for the product. Will use the empty string for product at "
                    + resource.getFrontsideUriForErrorReporting());
            return "";
        }
    }

    /**
     * Returns the first snapshot name, or defaultName when the version has none.
     */
    public static String snapshotNameOrDefault(ItemVersionResource itemVersion, String defaultName) {
        String name = itemVersion.getFirstSnapshotName();
        return name == null ? defaultName : name;
    }
    
    /**
     * Same as the API call, but failures surface as a message box exception instead of the checked
     * ProductDefinitionException.
     */
    public <T extends AbstractPdRdfResource> T getResource(
            HttpClient httpClient,
            Uri frontsideUri, 
            Class<? extends T> resourceClass){
        
        try {
            return productApi.getResource(httpClient, frontsideUri, resourceClass);
        } catch (ProductDefinitionException e) {
            throw ExceptionMap.asMessageBoxException(e);
        }
    }
    
    /**
     * Looks at the supplied itemVersionUri, and if the item version is the tip version of a branch,
     * will return the branch. Otherwise, returns the supplied uri itself.
     * 
     * @param itemVersionUri
     * @return Returns a branch uri if itemVersionUri is a tip version. Otherwise returns itemVersionUri.
     * @throws ProductDefinitionException 
     */
    public Uri getBranchUriIfTip(HttpClient http, Uri itemVersionUri) throws ProductDefinitionException {

        // Only when the given version is its own tip is the resource fetched to read its branch.
        Uri tipItemVersionUri = this.productApi.getTipItemVersionUri(http, itemVersionUri);

        if (tipItemVersionUri.equals(itemVersionUri)) {
            ItemVersionResource itemVersion = this.productApi.getResource(http, tipItemVersionUri, ItemVersionResource.class);
            Uri branchUri = itemVersion.getBranch();
            return branchUri;
        }
        else {
            return itemVersionUri;
        }
    }

    /**
     * Every URI must already be in the cache. The first missing one raises
     * IllegalArgumentException and no set is returned.
     */
    public static Set<ItemVersionResource> getItemVersions(Collection<Uri> uris, ResourceCache cache) {

        Set<ItemVersionResource> items = New.hashSet();
        for (Uri uri : uris) {
            ItemVersionResource itemVersion = cache.getItemVersionResource(uri);

            if (itemVersion == null) {
                throw new IllegalArgumentException("URI missing from cache: " + uri);
            }

            items.add(itemVersion);
        }

        return items;
    }

    /** @return The view belonging to itemVersion, or null if it has none. */
    public static Uri getViewUri(ItemVersionResource itemVersion) throws ProductDefinitionException {

        // Only the first view from the set's iterator is used, so with several views the pick
        // follows set iteration order.
        Set<Uri> views = itemVersion.getViews();
        Iterator<Uri> iter = views.iterator();

        if (!iter.hasNext()) {
            return null;
        }
        else {
            return iter.next();
        }
    }

    public static ViewResource getCachedView(ItemVersionResource itemVersion, ResourceCache cache) throws ProductDefinitionException {
        // When the version has no view, the null URI from getViewUri is passed straight to the
        // cache lookup.
        return cache.getViewResource(getViewUri(itemVersion));
    }

    public static ViewResource getOrLoadView(HttpClient httpClient, ItemVersionResource itemVersion, ResourceCache cache) throws ProductDefinitionException {

        ViewResource view = getCachedView(itemVersion, cache);
        if (view == null) {
            log.debug("View was null in the current resource cache. Loading right now.");
            // A depth-0 load puts this item version and its view into the cache. The item version
            // is then re-read from the cache so the lookup below uses the loaded copy.
            ApiFactory.productDefinitionApi().getDecompositionTree(httpClient, itemVersion.getFrontsideUri(), 0, Uri.EMPTY_SET, cache);
            itemVersion = (ItemVersionResource)cache.getItemVersionResource(itemVersion.getFrontsideUri());
        }
        // Still null if the load produced no view.
        return getCachedView(itemVersion, cache);
    }

    /**
     * After a check out operation has been performed, verify that this is a tree traversal
     * method which helps find the product that is equivalent to the original one before a target
     * check out was done.
     * 
     * @param httpClient
     * @param parentItemVersion Should have already been checked out to a new version.
     * @param oldPartUri A Part that needs to be found to see if it can be equivalent to the old product.
     * @return A Part from a view that has been checked out.
     * @throws ProductDefinitionException
     */
    public PartResource findEquivalentPart(
            HttpClient httpClient,
            ItemVersionResource parentItemVersion,
            Uri oldPartUri) throws ProductDefinitionException {

        ResourceCache cache = new ResourceCache();
        ViewResource parentView = getOrLoadView(httpClient, parentItemVersion, cache);
        Set<Uri> newParts = parentView.getParts();
        // Fetches the new parts and the old part in one getResources call, so each comparison
        // below reads from the cache.
        productApi.getResources(httpClient, New.hashSetPlusOne(newParts, oldPartUri), cache);

        PartResource oldPart = cache.getPartResource(oldPartUri);
        for (Uri newPartUri : newParts) {
            PartResource newPart = cache.getPartResource(newPartUri);

            // The first match in set iteration order wins. With no match an AssertionError, an
            // Error rather than an Exception, is thrown.
            if (oldPart.resourceEquivalent(newPart, cache)) {
                return newPart;
            }
        }

        throw new AssertionError("The expected product could not be found after checking out its parent.");
    }

    /**
     * After a check out operation has been performed, verify that this is a tree traversal
     * method which helps find the products that are equivalent to the original ones before a target
     * check out was done.
     * 
     * @param httpClient
     * @param parentItemVersion The item to make a view of whose Parts you want to search for equivalents in.
     * @param oldPartUris The URIs of the Parts to find equivalents for.
     * @return The URIs of the equivalent Parts from a view that has been checked out.
     * @throws ProductDefinitionException
     */
    public Set<Uri> findEquivalentParts(
            HttpClient httpClient,
            ItemVersionResource parentItemVersion,
            Collection<? extends Uri> oldPartUris,
            ResourceCache cache) throws ProductDefinitionException {

        // Matching is by equivalence id. New parts are indexed by id, then each old part is looked
        // up. Old parts that map to the same new part give one URI, since the result is a set.
        Set<Uri> foundParts = New.hashSet(oldPartUris.size()); 
        ViewResource parentView = getOrLoadView(httpClient, parentItemVersion, cache);
        Set<Uri> newParts = parentView.getParts();
        Collection<Uri> allParts = New.hashSet(newParts);
        allParts.addAll(oldPartUris);
        
        productApi.getResources(httpClient, allParts, cache);
        
        Map<String, PartResource> equivalentParts = New.hashMap(newParts.size());
        for (Uri newPartUri : newParts) {
            PartResource newPart = cache.getPartResource(newPartUri);
            // If two new parts share an id, the one iterated last wins.
            equivalentParts.put(newPart.getEquivalenceId(), newPart);
        }
        
        for (Uri oldPartUri : oldPartUris) {
            PartResource oldPart = cache.getPartResource(oldPartUri);        
            PartResource newPart = equivalentParts.get(oldPart.getEquivalenceId());
            
            if (newPart == null) {
                // Every old part must have an equivalent, otherwise the whole call fails.
                throw new AssertionError("The expected product could not be found after checking out its parent.");
            }
            
            foundParts.add(newPart.getFrontsideUri());
        }

        return foundParts;
    }

    /** @return The parts in the view that belongs to the product. The returned collection won't contain nulls. */
    public static List<PartResource> getCachedParts(ItemVersionResource product, ResourceCache cache) throws ProductDefinitionException {
        ViewResource view = getCachedView(product, cache);
        Set<Uri> partUris = view.getParts();
        List<PartResource> parts = New.arrayList(partUris.size());
        for (Uri partUri : partUris) {
            PartResource part = cache.getPartResource(partUri);
            // A part missing from the cache fails the assertion when assertions are enabled.
            // Otherwise it is skipped, which keeps nulls out of the list.
            if (part == null) {
                assert part != null : "parts are not cached";
                continue;
            }
            parts.add(part);
        }
        return parts;
    }

    /**
     * For each part in partsToFind, looks up the part in inEquivalentParts that has the same equivalence id.
     * 
     * @return The parts of inEquivalentParts that are equivalent to a part in partsToFind.
     */
    public static List<PartResource> filterEquivalentPartUris(
            Collection<? extends PartResource> partsToFind,
            Collection<? extends PartResource> inEquivalentParts) throws ProductDefinitionException {

        // Indexed by equivalence id, where the last part with a given id wins. Targets with no
        // equivalent are dropped, so the result can be shorter than partsToFind; duplicate targets
        // give duplicate entries.
        Map<String, PartResource> equivalentPartMap = New.hashMap(inEquivalentParts.size());
        for (PartResource part : inEquivalentParts) {
            equivalentPartMap.put(part.getEquivalenceId(), part);
        }

        List<PartResource> foundParts = New.arrayList(partsToFind.size());
        for (PartResource targetPart : partsToFind) {
            PartResource equivalentPart = equivalentPartMap.get(targetPart.getEquivalenceId());
            if (equivalentPart != null) {
                foundParts.add(equivalentPart);
            }
        }
        return foundParts;
    }

    /**
     * After a check out operation has been performed, verify that this is a tree traversal
     * method which helps find the products that are equivalent to the original ones before a target
     * check out was done.  This method requires that a Part has a valid equivalence id. 
     * 
     * @param httpClient
     * @param workingItemVersion Should have already been checked out to a new version.
     * @param oldPartUris A List of Parts that were equivalent to parts that needs to be found to see if it can be equivalent to the old product.
     * @return A List of Parts from a view that has been checked out.
     * @throws ProductDefinitionException
     */
    public List<Uri> findEquivalentPartUris(
            HttpClient httpClient,
            ItemVersionResource workingItemVersion,
            List<Uri> oldPartUris) throws ProductDefinitionException {

        // The result follows the order of oldPartUris, one entry per old URI, duplicates included.
        // For example, old parts with ids A, B, A give the new parts for A, B, A.
        ResourceCache cache = new ResourceCache();
        ViewResource workingView = getOrLoadView(httpClient, workingItemVersion, cache);
        Set<Uri> newPartUris = workingView.getParts();
        HashSet<Uri> allPartUris = New.hashSet(newPartUris);
        allPartUris.addAll(oldPartUris);

        productApi.getResources(httpClient, allPartUris, cache);

        // If two new parts share an id, the one iterated last wins.
        Map<String, PartResource> newPartMap = New.hashMap(newPartUris.size());
        for (Uri newPart : newPartUris) {

            PartResource p = cache.getPartResource(newPart);
            newPartMap.put(p.getEquivalenceId(), p);
        }

        List<Uri> equivalentPartUris = New.arrayList(newPartUris.size());
        for (Uri oldPartUri : oldPartUris) {
            PartResource oldPart = cache.getPartResource(oldPartUri);
            PartResource newPart = newPartMap.get(oldPart.getEquivalenceId());
            equivalentPartUris.add(newPart.getFrontsideUri());
        }

        return equivalentPartUris;
    }

    /** Returns the front side URL to a product's icon based on the product definition. */
    public static String getProductIcon(ItemVersionResource itemVersion) throws ProductDefinitionException {

        // Precedence: a frozen tip gets the stopped icon whatever its kind, then stream, then
        // component, then plain product. Immutable versions get the checked-in variants.
        RELMConfig config = RELMConfig.getInstance();
        boolean isRtcStream = isRtcStream(itemVersion);
        boolean isRtcComponent = isRtcComponent(itemVersion);
        boolean isFrozenTip = isFrozenTipVersion(itemVersion);
        boolean immutable = itemVersion.isImmutable();

        String icon;
        if (isFrozenTip) {
            icon = config.getRelmFrontSideUrl() + "/web/com.ibm.relm.ple.web/ui/images/product_stopped.gif";
        }
        else if (isRtcStream) {
            icon = config.getRelmFrontSideUrl() + (immutable ? "/web/com.ibm.relm.ple.web/ui/images/product_stream_checked_in.gif" : "/web/com.ibm.relm.ple.web/ui/images/product_stream.gif");
        }
        else if (isRtcComponent) {
            icon = config.getRelmFrontSideUrl() + (immutable ? "/web/com.ibm.relm.ple.web/ui/images/product_component_checked_in.gif" : "/web/com.ibm.relm.ple.web/ui/images/product_component.gif");
        }
        else {
            icon = config.getRelmFrontSideUrl() + (immutable ? "/web/com.ibm.relm.ple.web/ui/images/productInSnapshot_co.gif" : "/web/com.ibm.relm.ple.web/ui/images/product_co.gif");
        }
        return icon;
    }

    /**
     * matches() must cover the whole string, so at least one character is needed before the marker
     * and digits must run to the end. For example ".../itemVersion_42" matches, but
     * "itemVersion_42" alone or ".../itemVersion_42/x" does not.
     */
    private static final Pattern ITEM_VERSION_REX = Pattern.compile(".+itemVersion_\\d+$");
    private static final Pattern BRANCH_REX = Pattern.compile(".+branch_\\d+$");

    public static boolean isItemVersionUri(String uri) {
        // A null URI is simply not an item version URI; no exception.
        if (uri == null) return false;
        return ITEM_VERSION_REX.matcher(uri).matches();
    }

    public static boolean isBranchUri(String uri) {
        if (uri == null) return false;
        return BRANCH_REX.matcher(uri).matches();
    }

    public static boolean isBranchUri(Uri uri) {
        if (uri == null) return false;
        return isBranchUri(uri.asUriString());
    }

    /**
     * Null counts as false, so an absent display property reads as not set.
     */
    private static boolean isTrue(Boolean b) {
        return b == null ? false : b;
    }

    public static boolean isFrozenTipVersion(ItemVersionResource itemVersion) {

        Map<String, Object> cachedDisplayOnlyProperties = itemVersion.getCachedDisplayOnlyProperties();

        // A missing activeBranch entry counts as inactive, so a tip version without that entry is
        // reported as frozen.
        boolean activeBranch = isTrue((Boolean)cachedDisplayOnlyProperties.get("activeBranch"));
        boolean isTipVersion = isTrue((Boolean)cachedDisplayOnlyProperties.get("isTipVersion"));

        boolean frozenTip = !activeBranch && isTipVersion;
        return frozenTip;
    }

    private static boolean isRtcStream(ItemVersionResource itemVersion) {
        try {
            // Any non-null value marks a stream. A read failure counts as not a stream.
            String rtcStreamProperty = (String) itemVersion.getUserProperty(PlePredictates.RTC_STREAM_PREDICATE);
            if (rtcStreamProperty != null) return true;
        }
        catch (ProductDefinitionException e) {
            return false;
        }
        return false;
    }

    private static boolean isRtcComponent(ItemVersionResource itemVersion) {
        try {
            // Any non-null value marks a component. A read failure counts as not a component.
            String rtcComponentProperty = (String) itemVersion.getUserProperty(PlePredictates.RTC_COMPONENT_PREDICATE);
            if (rtcComponentProperty != null) return true;
        }
        catch (ProductDefinitionException e) {
            return false;
        }
        return false;
    }

    /**
     * Every URI gets the same depth, and duplicate URIs collapse to one key.
     */
    public static Map<Uri, Integer> depthsOf(Collection<? extends Uri> uris, int depth) {

        Map<Uri, Integer> depths = New.hashMap(uris.size());
        for (Uri uri : uris) {
            depths.put(uri, depth);
        }
        return depths;
    }

    /**
     * Keeps input order and size, duplicates included.
     */
    public static List<Uri> asUris(Collection<? extends AbstractResource> resources) {

        List<Uri> uris = New.arrayList(resources.size());
        for (AbstractResource r : resources) {
            uris.add(r.getFrontsideUri());
        }
        return uris;
    }
}
