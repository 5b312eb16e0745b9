package com.ibm.relm.productdefapi.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The history of a concept to be imported. This groups the products of the concept by branch key
 * and contains the ordered list of branch keys: predecessor branches come before their successor
 * branches, and otherwise branches with fewer dimensions come before branches with more
 * dimensions. The products of each branch are ordered from oldest version to newest.
 */
/* package */class ImportConceptHistory {
    /**
     * Orders branch keys so a predecessor branch is processed before its successors. It relies on
     * each product list already being sorted oldest first.
     */
    @SuppressWarnings("synthetic-access")
    private class BranchKeyComparator
            implements Comparator< ImportBranchKey > {
        /**
         * Maps a branch key to the branch key of its first product's predecessor. The value is
         * null when that predecessor GUID is not part of this import.
         */
        private final Map< ImportBranchKey, ImportBranchKey > predecessor = new HashMap<>();

        private BranchKeyComparator() {
            for( final Map.Entry< ImportBranchKey, List< ExportImportProduct > > entry : ImportConceptHistory.this.productsForBranchKeyMap
                    .entrySet() ) {

                final ImportBranchKey branchKey = entry.getKey();
                // The list is never empty, because the constructor creates it only when adding a
                // product. After the constructor's sort, index 0 is the oldest product on the
                // branch.
                final ExportImportProduct firstProductOnBranch = entry.getValue().get( 0 );
                final String predecessorGuid = firstProductOnBranch.getPredecessorGuid();
                if( predecessorGuid != null ) {
                    final ImportBranchKey predecessorBranchKey = ImportConceptHistory.this.branchKeyForGuid
                            .get( predecessorGuid );
                    this.predecessor.put( branchKey, predecessorBranchKey );
                }
            }
        }

        /**
         * Walks the predecessor chain from branchKey and returns true if candidateBranchKey is
         * reached. A null link ends the walk; revisiting a key means a cycle, which also answers
         * false.
         */
        private boolean isRecursivePredecessor( final ImportBranchKey candidateBranchKey,
                final ImportBranchKey branchKey ) {

            final Set< ImportBranchKey > processedBranchKeys = new HashSet<>();
            processedBranchKeys.add( branchKey );
            ImportBranchKey predecessorBranchKey = this.predecessor.get( branchKey );
            while( true ) {
                if( predecessorBranchKey == null ) {
                    return false;
                }
                if( candidateBranchKey.equals( predecessorBranchKey ) ) {
                    return true;
                }
                processedBranchKeys.add( predecessorBranchKey );
                predecessorBranchKey = this.predecessor.get( predecessorBranchKey );
                if( processedBranchKeys.contains( predecessorBranchKey ) ) {
                    return false;
                }
            }
        }

        /**
         * Compares two branch keys using the following comparison criteria:
         * 1) If branchKey1 IS-RECURSIVE-PREDECESSOR branchKey2, then branchKey1 is less than branchKey2
         * 2) If branchKey2 IS-RECURSIVE-PREDECESSOR branchKey1, then branchKey1 is greater than branchKey2
         * 3) Fall back to fewer dimensions under consideration is less than more dimensions under consideration
         */
        @Override
        public int compare( final ImportBranchKey branchKey1, final ImportBranchKey branchKey2 ) {

            if( isRecursivePredecessor( branchKey1, branchKey2 ) ) {
                return -1;
            }
            if( isRecursivePredecessor( branchKey2, branchKey1 ) ) {
                return 1;
            }
            // Unrelated branches fall back to dimension count; for example, a 1-dimension key
            // sorts before a 3-dimension key.
            return Integer.valueOf( branchKey1.size() ).compareTo( branchKey2.size() );
        }
    }

    /**
     * Orders products within one branch. Predecessor links that point outside this branch's
     * products are dropped.
     */
    private static class ConceptBranchHistoryComparator implements Comparator< ExportImportProduct > {
        private final Map< ExportImportProduct, ExportImportProduct > predecessor = new HashMap<>();
        private final Map< ExportImportProduct, ExportImportProduct > successor = new HashMap<>();

        ConceptBranchHistoryComparator( final Collection< ExportImportProduct > importProducts ) {
            final Map< String, ExportImportProduct > importProductForGuid = new HashMap<>();
            for( final ExportImportProduct importProduct : importProducts ) {
                importProductForGuid.put( importProduct.getGuid(), importProduct );
            }
            for( final ExportImportProduct importProduct : importProducts ) {
                final String predecessorGuid = importProduct.getPredecessorGuid();
                if( predecessorGuid != null ) {
                    final ExportImportProduct predecessorProduct = importProductForGuid
                            .get( predecessorGuid );
                    if( predecessorProduct != null ) {
                        this.predecessor.put( importProduct, predecessorProduct );
                        // When two products name the same predecessor, the later one overwrites
                        // the earlier as its successor.
                        this.successor.put( predecessorProduct, importProduct );
                    }
                }
            }
        }

        private Set< ExportImportProduct > getRecursivePredecessors( final ExportImportProduct importProduct ) {

            final Set< ExportImportProduct > predecessorProducts = new HashSet<>();

            ExportImportProduct predecessorProduct = this.predecessor.get( importProduct );
            while( predecessorProduct != null ) {
                predecessorProducts.add( predecessorProduct );
                predecessorProduct = this.predecessor.get( predecessorProduct );
                // Stops on a cycle so the walk cannot loop forever; the null end of the chain is
                // also not contained, so the while test ends it.
                if( predecessorProducts.contains( predecessorProduct ) ) {
                    break;
                }
            }
            return predecessorProducts;
        }

        private Set< ExportImportProduct > getRecursiveSuccessors( final ExportImportProduct importProduct ) {

            final Set< ExportImportProduct > successorProducts = new HashSet<>();

            ExportImportProduct successorProduct = this.successor.get( importProduct );
            while( successorProduct != null ) {
                successorProducts.add( successorProduct );
                successorProduct = this.successor.get( successorProduct );
                if( successorProducts.contains( successorProduct ) ) {
                    break;
                }
            }
            return successorProducts;
        }

        /**
         * Compares two export import products using the following comparison criteria:
         * 1) If product1 IS-RECURSIVE-PREDECESSOR-OF product2, then product1 is less than product2
         * 2) If product2 IS-RECURSIVE-PREDECESSOR-OF product1, then product1 is greater than product2
         * 3) Otherwise the product with more recursive predecessors and successors in total is less
         * 4) If both totals are the same, the products are equal
         */
        @Override
        public int compare( final ExportImportProduct product1, final ExportImportProduct product2 ) {

            final Set< ExportImportProduct > predecessorsOfProduct2 = getRecursivePredecessors( product2 );
            if( predecessorsOfProduct2.contains( product1 ) ) {
                return -1;
            }

            final Set< ExportImportProduct > predecessorsOfProduct1 = getRecursivePredecessors( product1 );
            if( predecessorsOfProduct1.contains( product2 ) ) {
                return 1;
            }

            // In a single chain A, B, C every member has a history size of 2 (A: 0+2, B: 1+1, C:
            // 2+0), so only the predecessor checks above order them. Products with longer chains
            // sort ahead of unlinked ones, which have size 0.
            final int product1HistorySize = predecessorsOfProduct1.size() + getRecursiveSuccessors( product1 ).size();
            final int product2HistorySize = predecessorsOfProduct2.size() + getRecursiveSuccessors( product2 ).size();

            if( product1HistorySize > product2HistorySize ) {
                return -1;
            }
            if( product1HistorySize < product2HistorySize ) {
                return 1;
            }
            return 0;
        }
    }

    private final String conceptGuid;
    private final int numberOfProducts;
    private final Map< ImportBranchKey, List< ExportImportProduct > > productsForBranchKeyMap = new HashMap<>();
    private final Map< String, ImportBranchKey > branchKeyForGuid = new HashMap<>();
    private final List< ImportBranchKey > orderedBranchKeys;

    /**
     * Constructs an ImportConceptHistory from the products to import.
     *
     * @param conceptGuid
     *            the conceptGuid of this ImportConceptHistory.
     * @param importProducts
     *            the products to import for this ImportConceptHistory's conceptGuid.
     */
    /* package */ImportConceptHistory( final String conceptGuid,
            final Collection< ExportImportProduct > importProducts ) {

        if( conceptGuid == null ) {
            throw new NullPointerException( "null conceptGuid" ); //$NON-NLS-1$
        }
        if( importProducts == null ) {
            throw new NullPointerException( "null importProducts" ); //$NON-NLS-1$
        }

        this.conceptGuid = conceptGuid;
        this.numberOfProducts = importProducts.size();
        for( final ExportImportProduct importProduct : importProducts ) {

            // Products with the same dimension titles, ignoring the local namespace prefix, share
            // one branch key and one list.
            final ImportBranchKey branchKey = new ImportBranchKey( importProduct.getDimensionValues() );

            List< ExportImportProduct > importProductsForBranch = this.productsForBranchKeyMap.get( branchKey );
            if( importProductsForBranch == null ) {
                importProductsForBranch = new ArrayList<>();
                this.productsForBranchKeyMap.put( branchKey, importProductsForBranch );
            }
            importProductsForBranch.add( importProduct );
            // If two products share a GUID, the later one's branch key is the one kept.
            this.branchKeyForGuid.put( importProduct.getGuid(), branchKey );
        }

        // Each branch must be sorted before BranchKeyComparator is built, because that comparator
        // reads index 0 of each list as the oldest product.
        for( final List< ExportImportProduct > productsForBranch : this.productsForBranchKeyMap.values() ) {
            // Sort by recursive predecessors/successors
            final ConceptBranchHistoryComparator comparator = new ConceptBranchHistoryComparator( productsForBranch );
            // Collections.sort is stable, so products that compare equal keep their input order.
            Collections.sort( productsForBranch, comparator );
        }

        this.orderedBranchKeys = new ArrayList<>( this.productsForBranchKeyMap.keySet() );
        Collections.sort( this.orderedBranchKeys, new BranchKeyComparator() );
    }

    /**
     * Gets the conceptGuid of this ImportConceptHistory.
     *
     * @return the conceptGuid of this ImportConceptHistory.
     */
    /* package */String getConceptGuid() {
        return this.conceptGuid;
    }

    /**
     * Gets the number of products for this concept
     * 
     * @return the number of products for this concept.
     */
    /* package */long getNumberOfProducts() {
        return this.numberOfProducts;
    }

    /**
     * Gets the read-only ordered list of the branch keys that need to be processed.
     *
     * @return the ordered list of the branch keys that need to be processed. Predecessor branches
     *         come first; otherwise order is from branches with fewer dimensions under
     *         consideration to branches with more dimensions under consideration.
     */
    /* package */List< ImportBranchKey > getOrderedBranchKeys() {
        return Collections.unmodifiableList( this.orderedBranchKeys );
    }

    /**
     * Gets the products that must be processed for a branch.
     *
     * @param branchKey
     *            the branch key to process.
     * @return the exported products that must be processed.
     */
    /* package */List< ExportImportProduct > getProductsForBranchKey( final ImportBranchKey branchKey ) {
        // Only keys from getOrderedBranchKeys are valid. Any other key makes get return null, and
        // unmodifiableList then throws NullPointerException.
        return Collections.unmodifiableList( this.productsForBranchKeyMap.get( branchKey ) );
    }
}
