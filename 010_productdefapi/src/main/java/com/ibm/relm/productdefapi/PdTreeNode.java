package com.ibm.relm.productdefapi;

import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;

import java.util.Set;

/**
 * A read-only view on a node in a product definition tree. All nodes have at least one part. Most nodes have one or more children.
 * <p>
 * In general, the tree is infinitely deep, to support star and cyclic configuration structures. In practice, by-value parts with no branch specified do not add new levels to the traversal so the graph will terminate.
 * <p>
 * One of the following is true:<ul> 
 * <li>If the structure is based on by-value references, the tree says finite, though nearly infinite,
 * but if the structure is based on by-reference (dynamic) contributions, the tree has an infinite number of levels.
 * <li>If the structure was built only from by-value contributions, the tree has a finite number of levels.
 * </ul>
 * <p>
 * In the branch {A,B,C} contributes B and C if B includes C by-value. However, if A's contribution to B is by-reference, B can
 * take any contribution of part type C. In this case a new child C of B is always added to the returned tree, even if C previously
 * appears in the tree, so that problems at the next level can be reported. The returned tree must have an infinite number of
 * levels, to match the product definition structure.
 * <p>
 * Immutable.
 *
 * @see PartResource
 */
public interface PdTreeNode {

    /**
     * Returns the {@link ConfigurationVersionResource} that contains the Part.
     */
    ConfigurationVersionResource getConfigurationVersion();
    
    /**
     * Returns the URI of the underlying {@link PartResource}.
     */
    Uri getPartUri();
    
    /**
     * Returns the part-equivalence identifier for the part. See PartResource
     */
    String getPartEquivalenceId();

    /**
     * Returns the {@link PinMode} of the underlying {@link PartResource}.
     */
    PinMode getPinMode();

    /**
     * Returns the URI of the branch specified in the underlying {@link PartResource} or in the {@link ConfigurationVersionResource}, or EMPTY if the branch has no specific branch.
     * <p>
     * The returned branch value is the nearest of the following, unless null:<ul>
     * <li>that of the {@link PartResource}
     * <li>that of the {@link ConfigurationVersionResource} contained by this part
     * </ul>
     * <p>
     * The {@link ConfigurationVersionResource} specifies the target branch only for mutable child configuration versions.
     */
    Uri getBranchUri();

    /**
     * Returns true if this node represents an explicit ConfigurationVersion contribution
     */
    boolean isBindingForConfigurationVersion();

    /**
     * Returns the {@link AbstractVersionedResource} contributed by this tree node.
     * <p>
     * This is usually an ItemVersionResource but in the case of isBindingForConfigurationVersion() is true it will be
     * a ConfigurationVersionResource.
     */
    AbstractVersionedResource getMember();

    /**
     * Returns the title for this tree node, assumed by default to be derived from the owned part
     * 
     * @return the title of this part
     * @throws ProductDefinitionException 
     */
    XmlLiteral getTitle() throws ProductDefinitionException;

    /**
     * Returns the String version of the title like getTitle()
     * 
     * @return the title of this part as string
     * @throws ProductDefinitionException 
     */
    String getTitleString() throws ProductDefinitionException;
    
    /**
     * Returns the {@link OptionalPartContext} for this part 
     */
    OptionalPartContext getOptionalPartContext();
    
    /**
     * Returns the {@link PartContext} for this part; 
     *      not available if this node corresponds to a configuration rather than an individual part
     */
    PartContext getPartContext();

    /**
     * Returns an unmodifiable set of the children from this point in the tree, or the empty set if none.
     * 
     * @return Set of PdTreeNode objects, in no defined order
     */
    Set<? extends PdTreeNode> getChildren();
}
