// Stand-in for the platform's SPARQL service: builds SELECT/DESCRIBE queries and sends them (form POST) to the JFS query
// service of the rootservices as the client's user, reading every page of the SPARQL results.
package com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient;

import com.ibm.team.jfs.app.http.client.methods.JfsSparqlQuery;
import com.ibm.team.jfs.app.query.results.IQueryResults;
import com.ibm.team.jfs.app.query.results.QueryResult;
import com.ibm.team.jfs.app.query.results.QueryResultsFactory;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsGetRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.xtools.rmps.frontservice.common.sparql.IJfsSparqlService;
import com.ibm.xtools.rmps.frontservice.common.sparql.IResultBinding;
import com.ibm.xtools.rmps.frontservice.common.sparql.ISparqlQuery;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class JfsSparqlService implements IJfsSparqlService {

	private final JfsBasicClient client;

	JfsSparqlService(JfsBasicClient client) {
		this.client = client;
	}

	public ISparqlQuery createSparqlQuery(Map<String, String> prefixes, List<String> variables, String where, String orderBy,
			int limit, boolean distinct, String context) {
		StringBuilder sparql = new StringBuilder();
		if (prefixes != null) {
			for (Map.Entry<String, String> prefix : prefixes.entrySet()) {
				sparql.append("PREFIX ").append(prefix.getKey()).append(": <").append(prefix.getValue()).append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		sparql.append(where == null ? "DESCRIBE" : distinct ? "SELECT DISTINCT" : "SELECT"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (String variable : variables) {
			sparql.append(' ').append(variable);
		}
		sparql.append('\n');
		if (where != null) {
			sparql.append("WHERE {\n").append(where).append("\n}\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (orderBy != null) {
			sparql.append("ORDER BY ").append(orderBy).append('\n'); //$NON-NLS-1$
		}
		if (limit > 0) {
			sparql.append("LIMIT ").append(limit).append('\n'); //$NON-NLS-1$
		}
		return new SparqlQuery(sparql.toString(), where == null, context);
	}

	public List<Map<String, IResultBinding>> executeSelectSparqlQuerySync(ISparqlQuery query) {
		return select(client.getRmpsConfig().getQueryServiceUrl(), query);
	}

	public List<Map<String, String>> executeSelectSparqlQuerySyncAsString(ISparqlQuery query) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, IResultBinding> row : executeSelectSparqlQuerySync(query)) {
			Map<String, String> values = new LinkedHashMap<String, String>();
			for (Map.Entry<String, IResultBinding> binding : row.entrySet()) {
				values.put(binding.getKey(), binding.getValue().getValue());
			}
			rows.add(values);
		}
		return rows;
	}

	/** Runs the query (over the named graphs of the index) at the query service; the time is not sent. */
	public List<Map<String, IResultBinding>> executeHistoricalSparqlQuery(ISparqlQuery query, Date asOf) {
		return select(client.getRmpsConfig().getQueryServiceUrl(), query);
	}

	public void executeDescribeSparqlQuerySync(ISparqlQuery query) {
		client.releaseResponse(send(post(client.getRmpsConfig().getQueryServiceUrl(), query)));
	}

	private List<Map<String, IResultBinding>> select(String serviceUrl, ISparqlQuery query) {
		List<Map<String, IResultBinding>> rows = new ArrayList<Map<String, IResultBinding>>();
		JfsRequest request = post(serviceUrl, query);
		while (request != null) {
			JfsResponse response = send(request);
			request = null;
			try {
				IQueryResults results = QueryResultsFactory.getQueryResults(IQueryResults.QueryType.INDEX, response.getResponseBodyAsStream());
				for (QueryResult result : results) {
					Map<String, IResultBinding> row = new LinkedHashMap<String, IResultBinding>();
					for (Map.Entry<String, QueryResult.Binding> binding : result.getBindings().entrySet()) {
						row.put(binding.getKey(), new ResultBinding(binding.getValue()));
					}
					rows.add(row);
				}
				String next = results.getLink(IQueryResults.LinkType.NEXT);
				if (next != null) {
					request = new JfsGetRequest(URI.create(serviceUrl).resolve(next).toString(), "application/sparql-results+xml"); //$NON-NLS-1$
				}
			} catch (IOException e) {
				throw new RmpsRuntimeException(e);
			} finally {
				client.releaseResponse(response);
			}
		}
		return rows;
	}

	private static JfsRequest post(String serviceUrl, ISparqlQuery query) {
		try {
			JfsRequest request = new JfsRequest();
			request.setRequest(new JfsSparqlQuery(serviceUrl, query.getQueryString(), ((SparqlQuery) query).context, 0));
			request.addHeader("Accept", query.isDescribe() ? "application/rdf+xml" : "application/sparql-results+xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return request;
		} catch (UnsupportedEncodingException | URISyntaxException e) {
			throw new RmpsRuntimeException(e);
		}
	}

	private JfsResponse send(JfsRequest request) {
		try {
			return client.execute(request);
		} catch (JfsException e) {
			throw new RmpsRuntimeException(e);
		}
	}

	private static final class SparqlQuery implements ISparqlQuery {
		private final String queryString;
		private final boolean describe;
		final String context;

		SparqlQuery(String queryString, boolean describe, String context) {
			this.queryString = queryString;
			this.describe = describe;
			this.context = context;
		}

		public String getQueryString() {
			return queryString;
		}

		public boolean isDescribe() {
			return describe;
		}

		@Override
		public String toString() {
			return queryString;
		}
	}

	private static final class ResultBinding implements IResultBinding {
		private final QueryResult.Binding binding;

		ResultBinding(QueryResult.Binding binding) {
			this.binding = binding;
		}

		public String getValue() {
			return binding.getValue();
		}

		@Override
		public String toString() {
			return binding.getValue();
		}
	}
}
