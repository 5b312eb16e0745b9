// Stand-in for the platform's SPARQL service of the JFS query (index) service: builds and runs queries for the client's user.
package com.ibm.xtools.rmps.frontservice.common.sparql;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IJfsSparqlService {

	/**
	 * @param prefixes prefix to namespace URI, or null
	 * @param variables the selected variables ("?x"), or with a null where clause the resources to describe ("&lt;uri&gt;")
	 * @param where the body of the WHERE clause; null makes a DESCRIBE query
	 * @param orderBy the ORDER BY condition, or null
	 * @param limit the LIMIT, or 0 or less for none
	 * @param distinct whether a SELECT query is DISTINCT
	 * @param context the URI of the security context the results are limited to, or null
	 */
	ISparqlQuery createSparqlQuery(Map<String, String> prefixes, List<String> variables, String where, String orderBy,
			int limit, boolean distinct, String context);

	List<Map<String, IResultBinding>> executeSelectSparqlQuerySync(ISparqlQuery query);

	List<Map<String, String>> executeSelectSparqlQuerySyncAsString(ISparqlQuery query);

	/** Runs the query over the historical index, as of the given time (null: over all history). */
	List<Map<String, IResultBinding>> executeHistoricalSparqlQuery(ISparqlQuery query, Date asOf);

	/** Runs the DESCRIBE query and waits for its answer; used to wait until the index has caught up. */
	void executeDescribeSparqlQuerySync(ISparqlQuery query);
}
