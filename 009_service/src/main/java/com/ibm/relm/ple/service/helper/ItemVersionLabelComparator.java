package com.ibm.relm.ple.service.helper;

import com.ibm.icu.text.Collator;
import com.ibm.relm.ple.service.PlePredictates;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;

import java.util.Comparator;
import java.util.Locale;

/**
 * Compares them by their title in conjunction with their branch name and finally their snapshot name if any.
 * Configurations are ordered first in the list.
 */
public class ItemVersionLabelComparator implements Comparator<ItemVersionResource> {

    /**
     * Locale-aware, so titles and names sort by the user's language rules rather than by character
     * codes.
     */
    private final Collator collator;

    public ItemVersionLabelComparator(Locale forLocale) {

        this.collator = Collator.getInstance(forLocale);
    }

    /**
     * A missing snapshot name becomes empty, so a version with no snapshot sorts before named ones
     * with the same title and branch.
     */
    private static String snapshotName(ItemVersionResource itemVersion) {
        String name = itemVersion.getFirstSnapshotName();
        return name == null ? "" : name;
    }

    @Override
    public int compare(ItemVersionResource left, ItemVersionResource right) {

        // If reading either property fails, neither side counts as a configuration and ordering
        // falls through to the title.
        try {
            // sort configurations to the top.
            boolean leftIsConfiguration = left.getUserProperty(PlePredictates.CONDITION_VARIABLES_PREDICATE) != null;
            boolean rightIsConfiguration = right.getUserProperty(PlePredictates.CONDITION_VARIABLES_PREDICATE) != null;
            if (leftIsConfiguration && !rightIsConfiguration) {
                return -1;
            } else if (rightIsConfiguration && !leftIsConfiguration) {
                return 1;
            }
        } catch (ProductDefinitionException e) {
            // Assume no configurations.
        }

        // Sort by product title next.
        int titleDiff = this.collator.compare(ItemVersionUtil.title(left), ItemVersionUtil.title(right));
        // title() yields the empty string when a title cannot be read, so untitled items sort
        // first among non-configurations.
        if (titleDiff != 0) {
            return titleDiff;
        }

        // Next sort by the branch name.
        String leftBranchName = BranchHelper.getBranchName(left);
        String rightBranchName = BranchHelper.getBranchName(right);
        int branchDiff = this.collator.compare(leftBranchName, rightBranchName);
        if (branchDiff != 0) {
            return branchDiff;
        }

        // Finally base it on the snapshot name, which is empty if there is none.
        String leftSnapshotName = snapshotName(left);
        String rightSnapshotName = snapshotName(right);
        int snapshotDiff = this.collator.compare(leftSnapshotName, rightSnapshotName);
        return snapshotDiff;
    }

}
