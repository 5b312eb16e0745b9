/*
 * Orders product definition tree nodes for display. Nodes whose member carries the condition
 * variables property come first, and ties are broken by comparing titles with a collator for the
 * given locale.
 */
package com.ibm.relm.ple.service.helper;

import com.ibm.icu.text.Collator;
import com.ibm.relm.ple.service.PlePredictates;
import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;

import java.util.Comparator;
import java.util.Locale;

import org.apache.log4j.Logger;

public class PdTreeNodeLabelComparator implements Comparator<PdTreeNode> {
  private static final Logger log = Logger.getLogger(PdTreeNodeLabelComparator.class);
  
  private final Collator collator;

  public PdTreeNodeLabelComparator(Locale forLocale) {
    // The locale's collator orders titles by that language's rules rather than by raw character
    // codes.
    this.collator = Collator.getInstance(forLocale);
  }

  @Override
  public int compare(PdTreeNode left, PdTreeNode right) {
    try {
      AbstractVersionedResource leftMember = left.getMember();
      AbstractVersionedResource rightMember = right.getMember();
      
      // Put Configuration Variables at top
      int variabilityDiff = compareVariabilityParameters(leftMember, rightMember);
      if (variabilityDiff != 0) {
        return variabilityDiff;
      }
      
      int titleDiff = collator.compare(left.getTitleString(), right.getTitleString());
      if (titleDiff == 0) {
        return titleDiff;
      }
      return titleDiff;
    } catch (ProductDefinitionException e) {
      log.warn("Failed to get titles for tree node sorting", e);
      return 0;
    }
  }

  private int compareVariabilityParameters(AbstractVersionedResource leftMember, AbstractVersionedResource rightMember)
      throws ProductDefinitionException {
    // A null member counts as not carrying the property, and only the property's presence is
    // tested, not its value.
    boolean leftIsVariabilityParameters = leftMember == null? false : 
      (leftMember.getUserProperty(PlePredictates.CONDITION_VARIABLES_PREDICATE) != null);
      
    boolean rightIsVariabilityParameters = rightMember == null? false : 
      (rightMember.getUserProperty(PlePredictates.CONDITION_VARIABLES_PREDICATE) != null);
    
    // Example: if left carries the property and right does not, the result is -1 and left goes
    // first; if both or neither carry it, the result is 0 and the titles decide.
    if (leftIsVariabilityParameters && !rightIsVariabilityParameters) {
      return -1;
    }
    
    if (rightIsVariabilityParameters && !leftIsVariabilityParameters) {
      return 1;
    }
    
    return 0;
  }

}
