package com.ibm.relm.ple.service.rtc;

import com.ibm.relm.ple.service.dimensions.BranchHelper;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionEnumerationValuePair;
import com.ibm.relm.util.New;

import java.util.List;
import java.util.Map;

/**
 * Given a product, produce best match of a list of products.
 * <p>
 * Fuzzy matching works like this: For each dimension enumeration value - if it matches, score 100.
 * If the dimension exists but the value is different, score 10. if it does not exist on the
 * candidate branch score 0. After scoring everything, subtract the differences in the number of
 * dimensions.
 * <p>
 * So say we had two branches b1 and b2 with the same dimensions as t. b1 had matching values for
 * every dimension but b2 didn't. b1 would then score 300 {100 + 100 + 100} and b2 would score 210
 * {100 + 100 + 10} while our topology would score 0 for non existent dimensions.
 */
public class FuzzyBranchMatcher {

    /**
     * Dimension URI to enumeration value URI for the target product.
     */
    private final Map<Uri, Uri> targetBranch;

    FuzzyBranchMatcher(Map<Uri, Uri> targetBranch) {
        this.targetBranch = targetBranch;
    }

    public static FuzzyBranchMatcher forTargetProduct(ItemVersionResource product) {
        return new FuzzyBranchMatcher(getBranchDimensionToValueMap(product));
    }

    public ItemVersionResource findClosestMatchingProduct(List<ItemVersionResource> products) {

        List<Map<Uri, Uri>> branches = New.arrayList(products.size());
        for (ItemVersionResource product : products) {
            branches.add(getBranchDimensionToValueMap(product));
        }

        int index = findClosestMatchingBranch(branches);

        // An empty products list yields index 0 here and throws IndexOutOfBoundsException.
        return products.get(index);
    }

    int findClosestMatchingBranch(List<Map<Uri, Uri>> candidateBranches) {

        // MIN_VALUE lets the first candidate always take the lead. The strict > keeps the earliest
        // candidate on a tie.
        int bestScore = Integer.MIN_VALUE;
        int bestBranchIndex = 0;

        for (int i = 0; i < candidateBranches.size(); i++) {
            Map<Uri, Uri> candidateBranch = candidateBranches.get(i);

            int candidateScore = scoreBranch(candidateBranch);

            if (candidateScore > bestScore) {
                bestScore = candidateScore;
                bestBranchIndex = i;
            }
        }

        return bestBranchIndex;

    }

    private int scoreBranch(Map<Uri, Uri> candidateBranch) {
        int score = 0;

        for (Map.Entry<Uri, Uri> entry : targetBranch.entrySet()) {
            Uri targetDim = entry.getKey();
            Uri targetValue = entry.getValue();

            Uri candidateValue = candidateBranch.get(targetDim);
            // With target {A=a1, B=b1} and candidate {A=a1, B=b2, C=c1}, the score is 100 + 10 -
            // |2 - 3| = 109.
            if (candidateValue != null && candidateValue.equals(targetValue)) {
                score += 100;
            } else if (candidateValue != null) {
                score += 10; // dimension only
            } /* else 0 */
        }

        // Dimensions only the candidate has earn nothing; they count only through this size
        // penalty.
        int sizeDifference = Math.abs(targetBranch.size() - candidateBranch.size());
        score -= sizeDifference;

        return score;
    }

    private static Map<Uri, Uri> getBranchDimensionToValueMap(ItemVersionResource product) {
        List<VvcDimensionEnumerationValuePair> streamDimensions = BranchHelper
                .getSortedBranchDimensions(product);

        Map<Uri, Uri> map = New.hashMap(streamDimensions.size());

        for (VvcDimensionEnumerationValuePair pair : streamDimensions) {
            // If a dimension appears twice, the later value wins.
            map.put(pair.getDimensionUri(), pair.getEnumerationValueUri());
        }
        return map;
    }
}
