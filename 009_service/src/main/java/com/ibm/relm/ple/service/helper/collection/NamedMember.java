/*
 * Pairs an item version with a member type and the date it was added, and offers two orderings: by
 * the item version's label in a given locale, or newest first by date added. The date is copied
 * both when stored and when returned, so callers cannot change a member's stored date.
 */
package com.ibm.relm.ple.service.helper.collection;

import com.ibm.relm.ple.service.helper.ResourceVersionLabelComparator;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.util.LocaleContext;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NamedMember {
    /**
     * Delegates to the item-version label comparator, so members sort exactly as their item
     * versions would.
     */
    public static class LabelComparator implements Comparator<NamedMember> {
        private final ResourceVersionLabelComparator itemVersionLabelComparator;

        public LabelComparator(final Locale locale) {
            this.itemVersionLabelComparator = new ResourceVersionLabelComparator(locale);
        }
        public int compare(final NamedMember left, final NamedMember right) {
            return this.itemVersionLabelComparator.compare(left.itemVersion, right.itemVersion);
        }
    }

    /**
     * Compares right against left to reverse the natural date order; a member added later sorts
     * ahead of one added earlier.
     */
    public static final Comparator<NamedMember> NEWEST_TO_OLDEST_COMPARATOR =
            new Comparator<NamedMember>() { public int compare(final NamedMember left, final NamedMember right) {
                return right.dateAdded.compareTo(left.dateAdded);
            }};

    /**
     * Sorts the given list in place, using the locale held for the current thread.
     */
    public static void sortByLabel(final List<NamedMember> members) {
        Collections.sort(members, new LabelComparator(LocaleContext.getFromThreadLocal()));
    }

    private final NamedMemberType type;
    private final Date dateAdded;
    private final ItemVersionResource itemVersion;

    public NamedMember(final NamedMemberType type, final Date dateAdded,
            final ItemVersionResource resource) {
        this.type = type;
        // A null date throws a NullPointerException here, so a constructed member always has a
        // date.
        this.dateAdded= new Date(dateAdded.getTime());
        this.itemVersion = resource;
    }

    public NamedMemberType type() { return type; }

    public Date dateAdded() {
        return new Date(this.dateAdded.getTime());
    }

    public ItemVersionResource itemVersion() { return this.itemVersion; }

    public String toString() {
        try {
        return this.itemVersion.getTitleString();
        } catch (final ProductDefinitionException e) {
            return itemVersion.getFrontsideUri().asUriString();
        }
    }

}
