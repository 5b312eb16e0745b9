/*
 * Orders item versions by their modified date, earliest first, through a single instance created
 * on first request. A failure to read a date becomes an unchecked message-box exception thrown out
 * of compare, so a sort stops at the first version whose date cannot be read.
 */
package com.ibm.relm.ple.service.helper;

import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.ProductDefinitionException;

import java.util.Comparator;
import java.util.Date;

public class ItemVersionDateComparator implements Comparator<ItemVersionResource> {

    private static ItemVersionDateComparator INSTANCE = null;

    private ItemVersionDateComparator() {

    }

    /**
     * @return singleton instance of this comparator
     */
    public static ItemVersionDateComparator getInstance() {
        // The instance is created on the first call and the same object is returned after that.
        if (INSTANCE == null) {
            INSTANCE = new ItemVersionDateComparator();
        }
        return INSTANCE;
    }

    @Override
    public int compare(final ItemVersionResource left, final ItemVersionResource right) {

        Date leftDate = getCompareDate(left);

        Date rightDate = getCompareDate(right);

        // Date.compareTo is negative when left was modified earlier, so sorting with this
        // comparator puts older versions first.
        return leftDate.compareTo(rightDate);
    }

    /**
     * @param version  the version to get the appropriate date to sort by
     * @return Date to sort by
     */
    private static Date getCompareDate(ItemVersionResource version){
        try{
            return version.getModified();
        } catch (final ProductDefinitionException pde) {
            throw ExceptionMap.asMessageBoxException(pde);
        }
    }
}
