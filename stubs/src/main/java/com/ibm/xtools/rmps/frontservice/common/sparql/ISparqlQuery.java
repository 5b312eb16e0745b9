// Stand-in for the platform's SPARQL query object: the query text built by IJfsSparqlService.createSparqlQuery.
package com.ibm.xtools.rmps.frontservice.common.sparql;

public interface ISparqlQuery {

	/** @return the SPARQL query text */
	String getQueryString();

	/** @return true for a DESCRIBE query, false for a SELECT query */
	boolean isDescribe();
}
