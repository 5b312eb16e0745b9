package com.ibm.relm.productdefapi;

import java.util.List;

/**
 * A comparison of two resources
 */
public interface ResourceComparison {

    /**
     * @return The first resource to be compared
     */
    public Uri getFirstResourceUri( );

    /**
     * Sets the first resource uri for comparison
     * @param firstResourceUri
     */
    public void setFirstResourceUri( Uri firstResourceUri );

    /**
     * @return The second resource to be compared
     */
    public Uri getSecondResourceUri( );

    /**
     * Sets the second resource to be compared
     * @param secondResourceUri
     */
    public void setSecondResourceUri( Uri secondResourceUri );

    /**
     * @return The result of the resource comparison
     */
    public ResourceComparisonResult getComparisonResult( );

    /**
     * Sets the result of the resource comparison
     * @param comparisonResult
     */
    public void setComparisonResult( ResourceComparisonResult comparisonResult );

    /**
     * @return Any child resources compared
     */
    public List<ResourceComparison> getChildResourceComparisons( );

    /**
     * Sets the child resources compared
     * @param childResourceComparisons
     */
    public void setChildResourceComparisons( List<ResourceComparison> childResourceComparisons );
}
