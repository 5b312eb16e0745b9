package com.ibm.relm.productdefapi;

import com.ibm.relm.util.New;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The result of a ConfigurationVersionResource.compare operation.
 * <p>
 * This object contains nested lists of PdTreeNodeComparisons - possibly (and usually) empty if the parts concerned have no children.
 */
public class PdTreeNodeComparison {

    private final PdTreeNode firstNode; // null if the left input tree has no part to match the right input (an added part) 
    private final PdTreeNode secondNode; // null if the right input tree has no part to match the left input (a removed part)
    private final ResourceComparisonResult result;
    private final List<PdTreeNodeComparison> childComparisons;

    /**
     * Create a PdTreeNodeComparison representing a comparison of the link between firstNode and secondNode, or the addition or removal of the part in the
     * corresponding tree. 
     * <p>
     * The firstNode and secondNode values are normally not null, however they may be null in the case of an addition or deletion
     */
    public PdTreeNodeComparison(PdTreeNode firstNode, PdTreeNode secondNode, ResourceComparisonResult result,
            Collection<? extends PdTreeNodeComparison> childComparisons) {
        this.firstNode = firstNode;
        this.secondNode = secondNode;
        this.result = result;
        // The children are copied and then wrapped, so later changes to the caller's collection do
        // not show and callers cannot modify the list.
        this.childComparisons = Collections.unmodifiableList(New.arrayList(childComparisons));
    }

    /**
     * Returns the node from the first (most left) input to the comparison operation, or null for an addition of a node. 
     */
    public PdTreeNode getFirstNode() {
        return firstNode;
    }

    /**
     * Returns the node from the second (most right) input to the comparison operation, or null for a removal of a node. 
     */
    public PdTreeNode getSecondNode() {
        return secondNode;
    }

    /**
     * Returns the result of comparing the trees below firstNode and secondNode.
     */
    public ResourceComparisonResult getResourceComparisonResult() {
        return result;
    }

    /**
     * Gets the comparison results of the children of firstNode versus the children of secondNode.
     * <p>
     * This list contains one node for each child of firstNode, and an added node for each left-over child of secondNode that does not match any of the children of firstNode.
     */
    public List<PdTreeNodeComparison> getChildComparisons() {
        return childComparisons;
    }
    
    @Override
    public String toString() {
        try {
            // The output looks like "A" <result> "B" for titles A and B. If reading a title fails,
            // only the result is returned.
            return '"' + firstNode.getTitleString() + "\" " + result + " \"" + secondNode.getTitleString() + '"';
        } catch (ProductDefinitionException e) {
            return result.toString();
        }
    }
}
