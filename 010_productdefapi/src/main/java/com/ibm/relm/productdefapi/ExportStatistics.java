package com.ibm.relm.productdefapi;

/**
 * Statistics of the data export operation.
 */

public interface ExportStatistics {
   /**
    * Returns the number of products with describes statements 
    * included in the model.
    */
   public long getNumberOfProductsExported();

   /**
    * Returns the number of PD resources (Products, Configurations, Dimensions, etc.) exported
    */
   public long getNumberOfPdResourcesExported();

   /**
    * Returns the number of VVC resources (Item Versions, Configuration Versions) exported
    */
   public long getNumberOfVvcResourcesDescribed();

}
