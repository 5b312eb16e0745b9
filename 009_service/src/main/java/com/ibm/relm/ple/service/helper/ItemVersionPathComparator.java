package com.ibm.relm.ple.service.helper;

import com.ibm.relm.productdefapi.ItemVersionResource;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Compares two lists of item versions element by element; a shorter list that is a prefix of the
 * other sorts first.
 */
public class ItemVersionPathComparator implements Comparator<List<ItemVersionResource>> {

    private final ResourceVersionLabelComparator itemVersionComparator;

    /**
     * @param locale locale to compare names in
     */
    public ItemVersionPathComparator(Locale locale) {
        // Elements are ordered by version label, using this locale for names.
        this.itemVersionComparator = new ResourceVersionLabelComparator(locale);
    }

    @Override
    public int compare(final List<ItemVersionResource> left, final List<ItemVersionResource> right) {

        Iterator<ItemVersionResource> leftIt = left.iterator();
        Iterator<ItemVersionResource> rightIt = right.iterator();

        // Lexicographic order by position. [A,B] sorts before [A,B,C], and [A,C] against [A,B,C]
        // is decided by C against B.
        while (true) {
            //Left stack runs out
            if (!leftIt.hasNext()) {
                //All stacks run out at the same time
                if (!rightIt.hasNext()) {
                    return 0;
                }
                return -1;
            }
            if (!rightIt.hasNext()) {
                return 1;
            }

            // Both iterators advance together, so elements are always compared at the same
            // position.
            int versionsDiff = itemVersionComparator.compare(leftIt.next(), rightIt.next());
            if (versionsDiff == 0) {
                continue;
            }
            else {
                return versionsDiff;
            }
        }
    }
}
