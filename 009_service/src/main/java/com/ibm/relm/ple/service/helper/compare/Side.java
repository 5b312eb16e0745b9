/*
 * Selects one side of a PdTreeNodeComparison: LEFT reads the first node and RIGHT the second,
 * while getOtherUri reads the opposite one. URIs come from each node's member frontside URI
 * through nullSafeUri, so a missing node or member gives null rather than an exception. Title
 * lookup falls back to the other node when the chosen side is absent. This lets a part present on
 * only one side still show a title from either side.
 */
package com.ibm.relm.ple.service.helper.compare;

import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.PdTreeNodeComparison;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;

/*  
 * Encapsulates accessors to access 'left' or 'right' uris and the titles
 * of their associated PdTreeNodes..
 */
public enum Side {
    
    LEFT {
        @Override
        public Uri getUri(PdTreeNodeComparison comparison) {
            return nullSafeUri( comparison.getFirstNode() );
        }
        
        @Override
        public Uri getOtherUri(PdTreeNodeComparison comparison) {
            return nullSafeUri( comparison.getSecondNode() );
        }
        
        @Override
        public String getPartTitleString(PdTreeNodeComparison comparison) {
            // When the first node is null the title comes from the second node; a
            // ProductDefinitionException from the lookup yields "<unknown>" instead of
            // propagating.
            try {
                PdTreeNode node = comparison.getFirstNode();
                if (node == null) {
                    node = comparison.getSecondNode();
                }
                return node.getTitleString();
            } catch (ProductDefinitionException e) {
                return "<unknown>";
            }
        }
        
        @Override
        public PdTreeNode getTreeNode(PdTreeNodeComparison comparison) {
            return comparison.getFirstNode();
        }
    },
    
    
    RIGHT {
        @Override
        public Uri getUri(PdTreeNodeComparison comparison) {
            return nullSafeUri( comparison.getSecondNode() );
        }
        
        @Override
        public Uri getOtherUri(PdTreeNodeComparison comparison) {
            return nullSafeUri( comparison.getFirstNode() );
        }
        
        @Override
        public String getPartTitleString(PdTreeNodeComparison comparison) {
            // Mirror of LEFT: prefers the second node and falls back to the first, with the same
            // "<unknown>" result on failure.
            try {
                PdTreeNode node = comparison.getSecondNode();
                if (node == null) {
                    node = comparison.getFirstNode();
                }
                return node.getTitleString();
            } catch (ProductDefinitionException e) {
                return "<unknown>";
            }
        }
        
        @Override
        public PdTreeNode getTreeNode(PdTreeNodeComparison comparison) {
            return comparison.getSecondNode();
        }
    };
    
    public abstract Uri getUri(PdTreeNodeComparison comparison);
    public abstract Uri getOtherUri(PdTreeNodeComparison comparison); // Will return null if nodes not compared (i.e. when deleted or new).
    public abstract PdTreeNode getTreeNode(PdTreeNodeComparison comparison);
    
    public abstract String getPartTitleString(PdTreeNodeComparison comparison);
    
    
    /**
     * A null at either step, whether there is no node or the node has no member, returns null
     * instead of failing.
     */
    private static Uri nullSafeUri(PdTreeNode node) {
        if (node == null) {
            return null;
        }
        AbstractVersionedResource member = node.getMember();
        if (member == null) {
            return null;
        }
        return member.getFrontsideUri();
    }
}
