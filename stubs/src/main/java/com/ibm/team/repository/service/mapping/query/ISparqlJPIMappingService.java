// Stand-in for the application server's SPARQL JPI mapping service: maps URLs in queries to JPIs and JPIs in results back to URLs.
package com.ibm.team.repository.service.mapping.query;

import java.io.Reader;

import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentProducer;

import com.ibm.team.jfs.app.query.results.IQueryResults;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface ISparqlJPIMappingService {

	String convertSparqlQuery(String sparql) throws TeamRepositoryException;

	/** @return the query results the reader holds, with their JPIs mapped to URLs */
	IQueryResults getQueryResults(Reader results) throws TeamRepositoryException;

	/** @return the query results of the (UTF-8) stream, with their JPIs mapped to URLs */
	default IQueryResults getQueryResults(java.io.InputStream results) throws TeamRepositoryException {
		return getQueryResults(new java.io.InputStreamReader(results, java.nio.charset.StandardCharsets.UTF_8));
	}

	/**
	 * @return a producer that writes the query results of the response (its JPIs mapped to URLs) as SPARQL
	 *         results JSON; a paging link is resolved against the base URI
	 */
	ContentProducer getJsonQueryResultsContentProducer(String baseUri, HttpResponse queryResponse, String requestUri)
			throws TeamRepositoryException;
}
