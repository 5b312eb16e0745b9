package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.query.ResultSet;
import com.ibm.relm.productdefapi.ProductDefinitionException;

import java.util.Map;

/**
 * API of LQE services.
 * 
 */
public interface ILqeServices
{
   /**
    * Perform a SPARQL select query on a given LQE query data source.
    * 
    * @param query The SPARQL query.
    * @param sourceName The query data source name.
    * @return The result set.
    * @throws ProductDefinitionException
    */
   ResultSet executeSparqlSelectQuery(String query, String sourceName)
       throws ProductDefinitionException;

   /**
    * @param query The SPARQL query.
    * @param variableValues Values for the SPARQL variables in the query.
    * @return The result set.
    * @throws ProductDefinitionException
    */
   ResultSet executeSparqlSelectQuery(SparqlQuery query,
      Map<String, ?> variableValues) throws ProductDefinitionException;

}
