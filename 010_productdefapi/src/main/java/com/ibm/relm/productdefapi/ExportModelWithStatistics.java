package com.ibm.relm.productdefapi;

import com.hp.hpl.jena.rdf.model.Model;

/**
 * Data in the RDF form and associated statistics 
 * with it.
 */

public interface ExportModelWithStatistics {
   /**
    * @return RDF model with exported data
    */
   public Model getModel();
   
   /**
    * Returns the number of products with describes statements 
    * included in the model.
    */
   public long getNumberOfProductsExported();
}
