/*
 * Holds a product item version with its parent item version, and prints both by the last path
 * segment of each frontside URI.
 */
package com.ibm.relm.ple.service.helper;

import com.ibm.relm.productdefapi.ItemVersionResource;

import java.util.Arrays;

public class ProductAndParent {
  public final ItemVersionResource product;
  public final ItemVersionResource parent;
  
  /**
   * Parameters come parent first, which is the reverse of the field order.
   */
  public ProductAndParent(ItemVersionResource parent, ItemVersionResource product) {
    this.parent = parent;
    this.product = product;
  }
  
  public String toString() {
    // Example: parent .../itemVersion_1 and product .../itemVersion_2 print as [itemVersion_1,
    // itemVersion_2]; both must be non-null.
    String[] segementsOfParent = parent.getFrontsideUri().toString().split("/");
    String[] segmentsOfChild = product.getFrontsideUri().toString().split("/");
    
    String parentId = segementsOfParent[segementsOfParent.length - 1];
    String childId = segmentsOfChild[segmentsOfChild.length - 1];
    
    return Arrays.toString(new String[] {parentId, childId});
  }
}
