package com.ibm.relm.ple.service.history;

import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.util.New;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This represents 1 level in the wateralls history, with a null entry (that is,
 * not present) for the itemVersion in a branch not being a member. The levels
 * are organized "right to left" in terms of how they get into the jazz back
 * history, and so if the arrows "turn to the left", one should grow a
 * {@link #nextLevel} to represent that. If the arrows line up "horizontally" one
 * should not grow a sub {@link #nextLevel}
 *
 */
public class HistoryLevel {

    public void addAll(Set<Uri> itemVersionUris, ResourceCache cache) throws ProductDefinitionException {
        for (Uri itemVersionResource : itemVersionUris) {
            add(cache.getItemVersionResource(itemVersionResource), cache);
        }
    }

    /**
     * Each level has the longest single tail off to new levels.
     */
    public List<HistoryLevel> getAllCurrentLevels() {
        List<HistoryLevel> allLevels = New.arrayList();
        HistoryLevel currentLevel = this;
        do {
            allLevels.add(currentLevel);
            currentLevel = currentLevel.nextLevel;
        } while (currentLevel != null);
        return allLevels;
    }


    public void add(ItemVersionResource newItemVersion, ResourceCache cache) throws ProductDefinitionException {
        if (newItemVersion == null) {
            return;
        }
        if(alreadyAdded.contains(newItemVersion.getFrontsideUri())) {
            return;
        }
        alreadyAdded.add(newItemVersion.getFrontsideUri());
        Uri branch = newItemVersion.getBranchUri();
        ItemVersionResource oldItemVersion = branchesToMembers.get(branch);
        if (oldItemVersion == null) {
            branchesToMembers.put(branch, newItemVersion);
        } else if (oldItemVersion.getCreated().before(newItemVersion.getCreated())) {
            // TODO When added cache should the actual item version or its parent?

            createNextLevel().add(newItemVersion, cache);
        } else {
            branchesToMembers.put(branch, newItemVersion);
            createNextLevel().add(oldItemVersion, cache);
        }
        for (Uri successorUri : newItemVersion.getCachedSuccessorUris()) {
            ItemVersionResource successor = cache.getItemVersionResource(successorUri);
            createNextLevel().add(successor, cache);
        }
    }

    private HistoryLevel createNextLevel() {
        if (nextLevel == null) {
            nextLevel = new HistoryLevel();
        }
        return nextLevel;
    }

    /**
     * @param branch
     * @return null if it is not a member of that branch
     */
    public ItemVersionResource getItemVersionForBranch(Uri branch) {
        return branchesToMembers.get(branch);
    }


    @Override public String toString() {
        List<String> buf = New.arrayList();
        for(ItemVersionResource itemVersion : branchesToMembers.values()) {
            try {
                buf.add(itemVersion.getTitleString());
            } catch (ProductDefinitionException e) {
                e.printStackTrace();
            }
        }
        return buf.toString();
    }

    private final Map<Uri, ItemVersionResource> branchesToMembers = New.hashMap();
    private HistoryLevel nextLevel;
    // This special stash prevents 1 from spawning off new jobs of exponential growth
    private final Set<Uri> alreadyAdded = New.hashSet();
}
