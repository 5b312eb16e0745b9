/*
 * Pairs an item resource with a map from its local dimensions to their value sets. The map is
 * stored as given, not copied, and read through the getters: the item, the dimension keys, the
 * values of one dimension, or the whole map.
 */
package com.ibm.relm.ple.service.dimensions;

import com.ibm.relm.productdefapi.ItemResource;
import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * An item and local dimensions from that item.
 * 
 */
public class ItemAndDimensions {
   /** Item resource. */
   private final ItemResource item;
   /** Dimensions for this item. */
   private final Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> dimensionsAndValues;

   /**
    * Create item and dimension data.
    * 
    * @param resource
    * @param dimensionsAndValues
    */
   public ItemAndDimensions(ItemResource resource,
         Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> dimensionsAndValues) {
      this.item = resource;
      // Kept by reference, so later changes the caller makes to this map show through every
      // getter.
      this.dimensionsAndValues = dimensionsAndValues;
   }

   public ItemResource getItem() {
      return item;
   }

   public Set<VvcDimensionResource> getDimensions() {
      // The key set is a view of the stored map, so removals through it also remove entries from
      // the map.
      return dimensionsAndValues.keySet();
   }

   public Set<VvcEnumerationValueResource> getValues(VvcDimensionResource dimension) {
      // Returns null when the dimension is not a key.
      return dimensionsAndValues.get(dimension);
   }

   public Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> getDimensionsAndValues() {
      // The wrapper blocks writes through the result but still reflects changes made to the
      // underlying map.
      return Collections.unmodifiableMap(dimensionsAndValues);
   }
}
