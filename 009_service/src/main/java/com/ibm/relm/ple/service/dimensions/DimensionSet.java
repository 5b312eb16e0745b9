package com.ibm.relm.ple.service.dimensions;

import com.ibm.relm.productdefapi.VvcDimensionResource;
import com.ibm.relm.productdefapi.VvcEnumerationValueResource;
import com.ibm.relm.util.New;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A container class for local and shared dimensions and values.
 * 
 */
public class DimensionSet {
   /** List of items with their local dimensions/values map. */
   private final List<ItemAndDimensions> localDimensions;
   /** Map of shared dimensions. Key is dimension, value is set of values. */
   private final Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> sharedDimensionMap;

   public DimensionSet(
         List<ItemAndDimensions> localDimensions,
         Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> sharedDimensions) {
      this.localDimensions = localDimensions;
      this.sharedDimensionMap = sharedDimensions;
   }

   /**
    * Flatten all of the local and shared dimensions into one map. For duplicate keys, later
    * entries replace earlier ones; shared dimensions are added last.
    * @return flattened map of keys to values
    */
   public Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> toMap() {
      Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> dimensionsToValues =
            New.hashMap();
      for (ItemAndDimensions resourceAndDimensions : localDimensions) {
         Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> values =
               resourceAndDimensions.getDimensionsAndValues();

         dimensionsToValues.putAll(values);
      }
      dimensionsToValues.putAll(sharedDimensionMap);
      return dimensionsToValues;
   }

   /**
    * Returns the items with their local dimensions.
    * @return unmodifiable list of items and their local dimensions
    */
   public List<ItemAndDimensions> getItemsWithLocalDimensions() {
      return Collections.unmodifiableList(localDimensions);
   }

   /**
    * Returns the shared dimensions and values.
    */
   public Map<VvcDimensionResource, Set<VvcEnumerationValueResource>> getSharedDimensionAndValues() {
      return Collections.unmodifiableMap(sharedDimensionMap);
   }
}
