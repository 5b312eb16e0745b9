/*
 * Pairs a product item version with a part that may be null; toString prints only the last path
 * segment of the product's frontside URI.
 */
package com.ibm.relm.ple.service.helper;

import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.PartResource;

public class ProductBinding {
  public final PartResource part;
  public final ItemVersionResource product;
  
  public ProductBinding(PartResource optionalPart, ItemVersionResource product) {
    this.part = optionalPart;
    this.product = product;
  }
  
  public String toString() {
    String[] parts = product.getFrontsideUri().toString().split("/");
    return parts[parts.length - 1];
  }
}
