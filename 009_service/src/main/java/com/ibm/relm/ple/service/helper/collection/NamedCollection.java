/*
 * Wraps one named collection, identified by collectionName, and sends every add, remove and
 * listing request through ProductDefinitionApi under that name. Membership checks make no request:
 * they read a resource's cached display-only properties, and NamedMemberType picks the exact or
 * the tip property. Listing fetches the collection and orders its URIs newest-added first. It can
 * then turn the first N of them into trees, one getTree call at a time.
 */
package com.ibm.relm.ple.service.helper.collection;

import com.ibm.relm.ple.service.helper.PdUtil;
import com.ibm.relm.productdefapi.NamedCollectionResource;
import com.ibm.relm.productdefapi.OptionalPartContext;
import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.relm.util.New;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

public class NamedCollection {
    
    private static final Logger log = Logger.getLogger(NamedCollection.class);
    private final PdUtil itemVersionUtil;
    private final ProductDefinitionApi productApi;
    
    protected final String collectionName;

    public NamedCollection(String collectionName, ProductDefinitionApi productApi, PdUtil itemVersionUtil) {
        this.collectionName = collectionName;
        this.productApi = productApi;
        this.itemVersionUtil = itemVersionUtil;
    }
    

    /**
     * Adds whatever URI itemVersionUtil.getBranchUriIfTip returns instead of the given version.
     * The result is EXACT when that URI equals the input and TIP when it was replaced, so the
     * caller learns which kind of membership was recorded.
     */
    public NamedMemberType addItemVersionOrBranchIfTip(HttpClient httpClient, Uri itemVersionUri) throws ProductDefinitionException {
        Uri memberUri = itemVersionUtil.getBranchUriIfTip(httpClient, itemVersionUri);
        productApi.addMembersToNamedCollection(httpClient, collectionName, Collections.singleton(memberUri));
        return memberUri.equals(itemVersionUri) ? NamedMemberType.EXACT : NamedMemberType.TIP;
    }
    
    
    public void addExactMember(HttpClient httpClient, Uri memberUri) throws ProductDefinitionException {
        productApi.addMembersToNamedCollection(httpClient, collectionName, Collections.singleton(memberUri));
    }
    
    public boolean isExactMember(AbstractVersionedResource resourceVersion) throws ProductDefinitionException {
        return isMember(resourceVersion, NamedMemberType.EXACT);    
    }
    
    public boolean isTipMember(AbstractVersionedResource resourceVersion) throws ProductDefinitionException {
        return isMember(resourceVersion, NamedMemberType.TIP);    
    }
    
    
    /**
     * Works only from what the resource already caches; a missing property yields an empty set and
     * therefore false, not an error.
     */
    private boolean isMember(AbstractVersionedResource resourceVersion, NamedMemberType type) throws ProductDefinitionException {
        Collection<String> collections = getCollections(resourceVersion, type);
        return collections.contains(this.collectionName);
    }
    
    

    private static Collection<String> getCollections(AbstractVersionedResource resourceVersion, NamedMemberType memberType) {
        Map<String, Object> props = resourceVersion.getCachedDisplayOnlyProperties();
        // The property value is cast unchecked to a string collection, so a value with another
        // element type would only fail once contains runs.
        Collection<String> collections = (Collection<String>)props.get( memberType.getCollectionPropertyName() );
        return collections == null ? Collections.<String> emptySet() : collections;
    }
    
    
    /**
     * Any exception, including ProductDefinitionException, is logged as a warning and swallowed,
     * so callers get no signal that the removal failed.
     */
    public void removeExactMember(HttpClient httpClient, Uri itemVersionOrBranchUri) throws ProductDefinitionException {
        try {
            productApi.removeMembersFromNamedCollection(httpClient, collectionName, Collections.singleton(itemVersionOrBranchUri));
        } catch(Exception e) {
            log.warn(e.getMessage(), e);
        }
    }

    /**
     * Behaves like removeExactMember, but sends the whole set in a single request; a failure is
     * likewise only logged.
     */
    public void removeExactMembers(HttpClient httpClient, Set<Uri> itemVersionOrBranchUris) throws ProductDefinitionException {
        try {
            productApi.removeMembersFromNamedCollection(httpClient, collectionName, itemVersionOrBranchUris);
        } catch(Exception e) {
            log.warn(e.getMessage(), e);
        }
    }


    /**
     * Returns an empty list both when the collection does not exist and when the existence check
     * or the fetch throws ProductDefinitionException, so an empty result does not tell the two
     * apart.
     */
    public List<Uri> getSortedMemberUris(HttpClient httpClient) throws ProductDefinitionException {
        NamedCollectionResource members;
        try {
            if (!productApi.namedCollectionExists(httpClient, collectionName)) {
                return Collections.emptyList();
            }
            members = productApi.getNamedCollection(httpClient, collectionName, null);
        } catch (ProductDefinitionException e) {
            return Collections.emptyList();
        }
        final Map<Uri, Date> urisWithDateAdded = members.getMembersWithDateAdded();
        List<Uri> sortedUris = New.arrayList( urisWithDateAdded.keySet() );
        // Newest members first
        Collections.sort(sortedUris, new Comparator<Uri>() {
            @Override
            public int compare(Uri left, Uri right) {
                Date leftDate = urisWithDateAdded.get(left);
                Date rightDate = urisWithDateAdded.get(right);
                return rightDate.compareTo(leftDate);
            }
        });
        return sortedUris;
    }
    
    
    public List<PdTreeNode> getMemberTrees(HttpClient httpClient, ResourceCache cache) throws ProductDefinitionException {
        return getMaxMemberTrees(httpClient, Integer.MAX_VALUE, cache);
    }

    /**
     * With seven members and maxToReturn 3, only the three most recently added become trees. The
     * subList is a view of the sorted list, not a copy. getMemberTrees passes Integer.MAX_VALUE,
     * so it never truncates.
     */
    public List<PdTreeNode> getMaxMemberTrees(HttpClient httpClient, int maxToReturn, ResourceCache cache) throws ProductDefinitionException {
        List<Uri> allMemberUris = getSortedMemberUris(httpClient);
        List<Uri> maxMemberUris = allMemberUris.size() > maxToReturn ? allMemberUris.subList(0, maxToReturn) : allMemberUris;
        return getTrees(httpClient, maxMemberUris, cache);
    }    
    
    private List<PdTreeNode> getTrees(HttpClient httpClient, List<Uri> configVersionUris, ResourceCache cache) throws ProductDefinitionException {
        List<PdTreeNode> members = New.arrayList( configVersionUris.size() );
        for(Uri uri: configVersionUris) {
            // Each member costs one getTree call with a fresh OptionalPartContext and the same 0
            // and Uri.EMPTY_SET arguments. The shared cache is the only thing reused between
            // calls, and the output order matches the input order.
            PdTreeNode treeNode = productApi.getTree(httpClient, new OptionalPartContext(uri), 0, Uri.EMPTY_SET, cache);
            members.add(treeNode);
        }
        return members;
    }
    

    public String getName() {
        return collectionName;
    }
    
    @Override
    public String toString() {
        return getName();
    }

}
