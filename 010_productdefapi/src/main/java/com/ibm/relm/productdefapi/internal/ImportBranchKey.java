package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.VvcDimensionEnumerationValuePair;
import com.ibm.relm.productdefapi.VvcDimensionEnumerationValuePairMap;
import com.ibm.relm.productdefapi.VvcDimensionKey;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The key for a branch used during an import.
 * <p>
 * The key maps each dimension key to a dimension value title. Dimension keys are stored without
 * their local namespace prefix, so that keys built from imported products and keys built from
 * existing branches compare equal when they describe the same dimensions and values.
 */
/* package */class ImportBranchKey {
    /**
     * Keys are stored without their local namespace prefix, and instances serve as HashMap keys in
     * ImportConceptHistory, so this map must not change after construction or equals and hashCode
     * would drift.
     */
    private final Map< VvcDimensionKey, String > dimensionKeysAndValues = new HashMap<>();

    /**
     * Constructs an ImportBranchKey from a dimension key to dimension value title map.
     *
     * @param dimensionKeysAndValues
     *            the dimension key to dimension value title map.
     */
    /* package */ImportBranchKey( final Map< VvcDimensionKey, String > dimensionKeysAndValues ) {
        // Two incoming keys that differ only in their local namespace prefix collapse into one
        // entry here, and the later entry's title wins.
        for( final Map.Entry< VvcDimensionKey, String > entry : dimensionKeysAndValues.entrySet() ) {
            this.dimensionKeysAndValues
                    .put( entry.getKey().cloneWithoutLocalNamespacePrefix(), entry.getValue() );
        }
    }

    /**
     * Constructs an ImportBranchKey from an existing branch.
     *
     * @param branch
     *            the existing Branch.
     * @throws ProductDefinitionException
     */
    /* package */ImportBranchKey( final Branch branch )
            throws ProductDefinitionException {

        // Built from the branch's point descriptor so an existing branch yields the same key as an
        // import product with the same dimension titles.
        final VvcDimensionEnumerationValuePairMap pairMap =
                branch.getPointDescriptor().getVvcDimensionEnumerationValuePairMap();
        for( final VvcDimensionEnumerationValuePair pair : pairMap.getDimensionEnumerationValuePairs() ) {
            this.dimensionKeysAndValues.put(
                    pair.getDimensionKey().cloneWithoutLocalNamespacePrefix(),
                    pair.getEnumerationValueTitle() );
        }
    }

    /**
     * Gets the dimension keys and values of this ImportBranchKey.
     *
     * @return the dimension keys and values of this ImportBranchKey.
     */
    /* package */Map< VvcDimensionKey, String > getDimensionKeysAndValues() {
        // Read-only view, so callers cannot change the map that equals and hashCode depend on.
        return Collections.unmodifiableMap( this.dimensionKeysAndValues );
    }

    /**
     * Get the branch of an item that matches this branch key, or null if no branch matches.
     *
     * @param item
     *            the item whose branches to search.
     * @return the Branch that matches this branch key, or null if no branch matches.
     * @throws ProductDefinitionException
     */
    /* package */Branch getBranch( final InternalItemResource item )
            throws ProductDefinitionException {

        // A fresh key is built for every branch on each call; the first branch whose key is equal
        // is returned, so the result depends on the order getBranches returns.
        final Iterator< ? > iterator = item.getBranches().iterator();
        while( iterator.hasNext() ) {
            final Branch branch = (Branch) iterator.next();
            final ImportBranchKey branchKey = new ImportBranchKey( branch );
            if( branchKey.equals( this ) ) {
                return branch;
            }
        }
        return null;
    }

    /**
     * Constructs the initial dimension value map for a new branch.
     *
     * For each dimension of this key, an existing shared dimension (or, for a local dimension, an
     * existing local dimension of the item) with the same title is used if there is one; otherwise
     * a new dimension resource is created. Likewise, an existing dimension value with the same
     * title is used if there is one; otherwise a new dimension value resource is created.
     *
     * @param item
     *            the Item, or null if the item is new for this import.
     * @param resourceCache
     *            resourceCache used to retrieve dimension and enumeration value resources.
     * @return the dimension value map for a new branch.
     */
    /* package */Map< VvcDimensionResource, VvcEnumerationValueResource > getDimensionValuesForNewBranch(
            final InternalItemResource item, final ResourceCache resourceCache )
                    throws ProductDefinitionException {

        // Shared dimensions are looked up by title in the shared scope; local dimensions are
        // looked up only among the item's own local dimensions.
        final DimensionScopeResource scope = DimensionScopeResource.getSharedDimensionScope();
        final VvcApi vvcApi = ProductDefinitionUtils.getVvcApi();

        final Map< VvcDimensionResource, VvcEnumerationValueResource > dimensionValues =
                new HashMap<>();
        for( final Map.Entry< VvcDimensionKey, String > entry : this.dimensionKeysAndValues
                .entrySet() ) {

            final VvcDimensionKey dimensionKey = entry.getKey();
            final String dimensionValueTitle = entry.getValue();

            // Stays null until a shared lookup, a local match or a new resource supplies it; every
            // path below assigns it before use.
            VvcDimensionResource dimension = null;
            if( dimensionKey.isSharedDimension() ) {
                // Look for an existing shared dimension with the same title
                final Uri dimensionUri = scope.getDimensionWithTitle( dimensionKey.getDimensionTitle() );
                if( dimensionUri == null ) {
                    // dimension does not pre-exist
                    dimension = new VvcDimensionResource( dimensionKey.getDimensionTitle() );
                    dimension.setShared();
                } else {
                    // If shared dimension already exists with this match, use it
                    dimension = resourceCache.getResourceAndCache( dimensionUri,
                            VvcDimensionResource.class );
                }
            } else {
                // Look for an existing local dimension of the item with the same title
                if( item != null ) {
                    for( final Object localDimensionUriObject : item.getLocalDimensionUris() ) {
                        final Uri localDimensionUri = (Uri) localDimensionUriObject;
                        final VvcDimensionResource localDimension = resourceCache.getResourceAndCache( localDimensionUri, VvcDimensionResource.class );
                        // Titles are compared exactly, with no case folding or trimming.
                        if( localDimension.getTitle().equals( dimensionKey.getDimensionTitle() ) ) {
                            // If local dimension already exists with this match, use it
                            dimension = localDimension;
                            break;
                        }
                    }
                }
                if( dimension == null ) {
                    // Local dimension does not yet exist
                    dimension = new VvcDimensionResource( dimensionKey.getDimensionTitle() );
                }
            }

            // Only a dimension already in the repository can have existing values to search.
            if( dimension.resourceExists() ) {
                VvcEnumerationValueResource dimensionValueForDimension = null;
                final Set< Uri > existingDimensionValues = vvcApi
                        .getEnumerationValuesForDimension( dimension.getFrontsideUri() );
                for( final Uri dimensionValueUri : existingDimensionValues ) {
                    final VvcEnumerationValueResource existingDimensionValue = resourceCache
                            .getResourceAndCache( dimensionValueUri, VvcEnumerationValueResource.class );
                    // The first value with an exactly equal title is reused; any later duplicates
                    // are ignored.
                    if( existingDimensionValue.getTitle().equals( dimensionValueTitle ) ) {
                        // an existing dimension value with this title already exists. This import will use it.
                        dimensionValueForDimension = existingDimensionValue;
                        break;
                    }
                }
                if( dimensionValueForDimension == null ) {
                    // dimension value does not pre-exist
                    dimensionValueForDimension = new VvcEnumerationValueResource( dimensionValueTitle );
                }
                dimensionValues.put( dimension, dimensionValueForDimension );
            } else {
                // dimension does not pre-exist, so neither does its value
                dimensionValues.put( dimension, new VvcEnumerationValueResource( dimensionValueTitle ) );
            }
        }
        return dimensionValues;
    }

    /**
     * Gets the size of this ImportBranchKey.
     *
     * @return the size of this ImportBranchKey.
     */
    public int size() {
        return this.dimensionKeysAndValues.size();
    }

    @Override
    public boolean equals( final Object otherObject ) {
        if( otherObject instanceof ImportBranchKey ) {
            final ImportBranchKey otherBranchKey = (ImportBranchKey) otherObject;
            return this.dimensionKeysAndValues.equals( otherBranchKey.dimensionKeysAndValues );
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.dimensionKeysAndValues.hashCode();
    }

    @Override
    public String toString() {
        return this.dimensionKeysAndValues.toString();
    }
}
