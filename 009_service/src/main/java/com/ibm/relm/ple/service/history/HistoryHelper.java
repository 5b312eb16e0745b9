/*
 * Builds the data behind a version-history view from a ResourceCache. getHistory fetches the audit
 * roots for all versions of the target. It can then prune cached item versions that lie off the
 * path from a root to the target, and feeds the roots into a HistoryLevel chain. It also gathers
 * every branch reached through successor links, sorted by earliest creation time. The cache is
 * shared state that the pruning step changes, so pruning has to happen before the levels and
 * branches are read from it.
 */
package com.ibm.relm.ple.service.history;

import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.ple.service.dimensions.BranchHelper;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionEnumerationValuePair;
import com.ibm.relm.productdefapi.internal.AbstractRdfResource;
import com.ibm.relm.productdefapi.internal.AbstractResource;
import com.ibm.relm.util.New;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.HttpClient;

public class HistoryHelper {
    public HistoryHelper() {}

    /**
     * Returns the title, the sorted branches, and the level chain starting at the root level;
     * branchNames is only filled so that each BranchInfo can carry its dimensions.
     */
    public HistoryData getHistory(HttpClient httpClient, Uri targetedItemVersionOrItemUri, boolean filterSnapshotsNotInTargetPath, ResourceCache cache) throws ProductDefinitionException {
        Set<Uri> historyRoots = ApiFactory.productDefinitionApi().getAuditForAllVersions(httpClient, targetedItemVersionOrItemUri, cache);
        if(filterSnapshotsNotInTargetPath) {
            // HistoryLevel.add and collectBranchInfo both skip URIs whose item version lookup
            // gives null, so versions removed here drop out of the levels and branches.
            purgeCacheOfFilteredItemVersion(targetedItemVersionOrItemUri, historyRoots, cache);
        }
        HistoryLevel rootLevel = new HistoryLevel();
        rootLevel.addAll(historyRoots, cache);
        Map<Uri, List<VvcDimensionEnumerationValuePair>> branchNames = New.hashMap();
        List<BranchInfo> sortedBranches = getAllSortedBranches(historyRoots, cache, branchNames);
        String title = "";
        // The target may be an item or an item version; if it is not in the cache, the title comes
        // from a root version instead, and it stays "" when there are no roots.
        AbstractRdfResource itemOrItemVersion = (AbstractRdfResource) cache.getResource(targetedItemVersionOrItemUri);
        if(itemOrItemVersion != null) {
            title = itemOrItemVersion.getTitleString();
        } else {
            // The break keeps only the first root in the set's iteration order.
            for(Uri root : historyRoots) {
                ItemVersionResource rootVersion = cache.getItemVersionResource(root);
                title = rootVersion.getTitleString();
                break;
            }
        }
        return new HistoryData(title, sortedBranches, rootLevel.getAllCurrentLevels());
    }



    /**
     * For each root whose successor graph reaches the target, every cached ItemVersionResource not
     * on that path is removed, while other resource kinds stay. Later roots are searched in the
     * already-pruned cache.
     */
    private void purgeCacheOfFilteredItemVersion(Uri targetedItemVersionUri, Collection<Uri> roots, ResourceCache cache) {
        for(Uri rootUri : roots) {
            List<Uri> emptyPath = Collections.emptyList();
            List<Uri> path = getPathToTargetedItemVersion(targetedItemVersionUri, emptyPath, rootUri, cache);
            if(!path.isEmpty()) {
                Set<Uri> itemVersionsToSave = New.hashSet(path);
                // A snapshot of the URIs is walked, so removing entries inside the loop does not
                // change the list being iterated.
                List<Uri> allUris = New.arrayList(cache.getUris());
                for(Uri uri: allUris) {
                    if(itemVersionsToSave.contains(uri)){
                        continue;
                    }
                    AbstractResource resource = cache.getResource(uri);
                    if (!(resource instanceof ItemVersionResource)) {
                        continue;
                    }
                    cache.removeResourceForUri(uri);
                }
            }
        }
    }

    /**
     * Copies instead of appending, so sibling calls in the search never share a list; for example,
     * [a, b] plus c gives a new [a, b, c] and leaves [a, b] unchanged.
     */
    private static List<Uri> newPath(List<Uri> oldPath, Uri newUri){
        List<Uri> newPath = New.arrayList(oldPath.size()+1);
        newPath.addAll(oldPath);
        newPath.add(newUri);
        return newPath;
    }

    /**
     * Depth-first search along cached successor links that returns the first path found, with both
     * ends included. For example, with r → s → t and t as the target, it returns [r, s, t]. It
     * returns an empty list when the target is unreachable or when a version on the way is not
     * cached.
     */
    private static List<Uri> getPathToTargetedItemVersion(Uri targetedItemVersionUri, List<Uri> pathToCurrent, Uri currentItemVersionUri, ResourceCache cache) {
        List<Uri> pathWithCurrent = newPath(pathToCurrent, currentItemVersionUri);
        // The match is tested before the cache lookup, so the target is found even when it is not
        // cached itself.
        if (currentItemVersionUri.equals(targetedItemVersionUri)) {
            return pathWithCurrent;
        }
        ItemVersionResource itemVersion = cache.getItemVersionResource(currentItemVersionUri);
        if (itemVersion == null) {
            return Collections.emptyList();
        }
        for (Uri successorUri : itemVersion.getCachedSuccessorUris()) {
            List<Uri> nextPath = getPathToTargetedItemVersion(targetedItemVersionUri, pathWithCurrent, successorUri, cache);
            if (!nextPath.isEmpty()) {
                return nextPath;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Each branch will already have an itemversion, at least as the one fanned out
     * from (so at least the createtime) or perhaps as a deposit.
     */
    private static List<BranchInfo> getAllSortedBranches(Set<Uri> historyRoots, ResourceCache cache, Map<Uri, List<VvcDimensionEnumerationValuePair>> outBranchNames) throws ProductDefinitionException {
        // One seen-set is shared across all roots, so a version reachable from several roots is
        // counted once. Branches are then sorted ascending by earliest creation; for example, A at
        // 10:00 and B at 09:00 give [B, A].
        Map<Uri,Date> branchesToCreateTimes = New.hashMap();
        Set<Uri> seenItemVersions = New.hashSet();
        Map<Uri, Uri> outBranchesToAnyItemVersion = New.hashMap();
        for(Uri rootUri : historyRoots) {
            collectBranchInfo(rootUri, cache, seenItemVersions, branchesToCreateTimes, outBranchNames, outBranchesToAnyItemVersion);
        }
        List<BranchInfo> allInfo = New.arrayList(branchesToCreateTimes.size());
        for(Map.Entry<Uri, Date> e : branchesToCreateTimes.entrySet()) {
            Uri branchUri = e.getKey();
            Date createTime = e.getValue();
            List<VvcDimensionEnumerationValuePair> branchName = outBranchNames.get(branchUri);
            Uri anyItemVersion = outBranchesToAnyItemVersion.get(branchUri);
            allInfo.add(new BranchInfo(branchUri, branchName, createTime, anyItemVersion));
        }
        // Collections.sort is stable, so branches with equal times keep the hash map's iteration
        // order.
        Collections.sort(allInfo, new Comparator<BranchInfo>(){
            @Override public int compare(BranchInfo b1, BranchInfo b2) {
                return b1.createTime.compareTo(b2.createTime);
            }
        });
        return allInfo;
    }

    /**
     * One column of the history view: the branch, its dimensions, its earliest known creation time
     * and one version known to be in that branch.
     */
    static public class BranchInfo {
        public BranchInfo(Uri branchUri, List<VvcDimensionEnumerationValuePair> dimensions, Date createTime, Uri anyItemVersion) {
            this.branchUri = branchUri;
            this.dimensions = dimensions;
            // The Date is copied, so changing the caller's Date afterwards does not change this
            // sort key.
            this.createTime = new Date(createTime.getTime());
            this.itemVersionInBranch = anyItemVersion;
        }
        public String getBranchName() {
            return BranchHelper.formatCompactBranchName(dimensions);
        }
        public final Uri branchUri;
        public final List<VvcDimensionEnumerationValuePair> dimensions;
        public final Date createTime;
        public final Uri itemVersionInBranch;
    }

    /**
     * Walks successor links depth-first and records, per branch, the earliest creation time, its
     * dimensions and a member version. A URI is marked seen before its cache lookup, so uncached
     * or repeated versions are visited at most once.
     */
    private static void collectBranchInfo(Uri itemVersionUri, ResourceCache cache, Set<Uri> seenItemVersions,
    Map<Uri, Date> outBranchesToCreateTimes, Map<Uri, List<VvcDimensionEnumerationValuePair>> outBranchNames,
    Map<Uri, Uri> outBranchesToAnyItemVersion) throws ProductDefinitionException {
        if(seenItemVersions.contains(itemVersionUri)) {
            return;
        }
        seenItemVersions.add(itemVersionUri);

        ItemVersionResource itemVersion = cache.getItemVersionResource(itemVersionUri);
        if (itemVersion == null) {
            return;
        }

        Uri branch = itemVersion.getBranchUri();
        // This is overwritten on each visit, so it ends as the last version visited in that
        // branch.
        outBranchesToAnyItemVersion.put(branch, itemVersionUri);
        Date itemVersionCreated = itemVersion.getCreated();

        // Only a strictly earlier date replaces the stored one; visiting 12:00 then 09:00 keeps
        // 09:00, and an equal date leaves the stored value.
        Date branchCreated = outBranchesToCreateTimes.get(branch);
        if(branchCreated == null) {
            outBranchesToCreateTimes.put(branch, itemVersionCreated);
        } else if(itemVersionCreated.before(branchCreated)) {
            outBranchesToCreateTimes.put(branch, itemVersionCreated);
        }
        // Dimensions come from the first version visited in the branch.
        if(! outBranchNames.containsKey(branch)) {
            List<VvcDimensionEnumerationValuePair> dimensions = BranchHelper.getSortedBranchDimensions(itemVersion);
            outBranchNames.put(branch, dimensions);
        }
        for(Uri successorUri : itemVersion.getCachedSuccessorUris()) {
            collectBranchInfo(successorUri, cache, seenItemVersions, outBranchesToCreateTimes, outBranchNames, outBranchesToAnyItemVersion);
        }
    }


    /**
     * Holds the result of getHistory; historyLevels starts at the root level, and HistoryService
     * reverses this list in place.
     */
    static class HistoryData {
        final List<BranchInfo> sortedBranches;
        final List<HistoryLevel> historyLevels;
        final String title;
        public HistoryData(String title, List<BranchInfo> sortedBranches, List<HistoryLevel> historyLevels) {
            this.sortedBranches = sortedBranches;
            this.historyLevels = historyLevels;
            this.title = title;
        }
    }
}
