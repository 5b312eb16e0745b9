// Stand-in for the application server's JPI mapping services where every resource is stored under its URL: a JPI is its URL, so queries and models stay as they are and query results are only re-encoded.
package com.ibm.team.repository.service.mapping;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentProducer;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.jfs.app.query.results.IQueryResults;
import com.ibm.team.jfs.app.query.results.QueryResult;
import com.ibm.team.jfs.app.query.results.QueryResultsFactory;
import com.ibm.team.jfs.app.resource.format.IRdfJPIMappingService.MappingDirection;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.mapping.query.ILuceneJPIMappingService;
import com.ibm.team.repository.service.mapping.query.ISparqlJPIMappingService;
import com.ibm.team.repository.service.mapping.resource.format.IRdfJPIMappingService;

public class IdentityJPIMapping implements IJPIMappingService, ISparqlJPIMappingService, IRdfJPIMappingService,
		ILuceneJPIMappingService, IServerRenameProgressService {

	public String jpiToUrl(String jpi) {
		return jpi;
	}

	public String urlToJpi(String url) {
		return url;
	}

	public boolean hasMappings() {
		return false;
	}

	public boolean isServerRenameInProgress() {
		return false;
	}

	public String convertSparqlQuery(String sparql) {
		return sparql;
	}

	public void convertRdfModel(Model model, MappingDirection direction, String baseUri, boolean inPlace) {
		// every JPI is its URL: nothing to convert
	}

	public IQueryResults getQueryResults(Reader results) throws TeamRepositoryException {
		try {
			return QueryResultsFactory.getQueryResults(IQueryResults.QueryType.INDEX, results);
		} catch (IOException e) {
			throw new TeamRepositoryException("Cannot read the query results", e); //$NON-NLS-1$
		}
	}

	public ContentProducer getJsonQueryResultsContentProducer(final String baseUri, final HttpResponse queryResponse,
			final String requestUri) {
		return new ContentProducer() {
			@SuppressWarnings("unchecked")
			public void writeTo(OutputStream out) throws IOException {
				InputStream content = queryResponse.getEntity().getContent();
				IQueryResults results;
				try {
					results = QueryResultsFactory.getQueryResults(IQueryResults.QueryType.INDEX, content);
				} finally {
					content.close();
				}
				Set<String> variables = new LinkedHashSet<String>();
				JSONArray bindings = new JSONArray();
				for (QueryResult result : results) {
					JSONObject row = new JSONObject();
					for (QueryResult.Binding binding : result.getBindings().values()) {
						variables.add(binding.getName());
						JSONObject term = new JSONObject();
						term.put("type", binding.getType() == QueryResult.BindingType.URI ? "uri" //$NON-NLS-1$ //$NON-NLS-2$
								: binding.getType() == QueryResult.BindingType.BNODE ? "bnode" : "literal"); //$NON-NLS-1$ //$NON-NLS-2$
						term.put("value", binding.getValue()); //$NON-NLS-1$
						if (binding.getDataType() != null) {
							term.put("datatype", binding.getDataType()); //$NON-NLS-1$
						}
						if (binding.getLang() != null) {
							term.put("xml:lang", binding.getLang()); //$NON-NLS-1$
						}
						row.put(binding.getName(), term);
					}
					bindings.add(row);
				}
				JSONObject head = new JSONObject();
				JSONArray vars = new JSONArray();
				vars.addAll(variables);
				head.put("vars", vars); //$NON-NLS-1$
				String next = results.getLink(IQueryResults.LinkType.NEXT);
				if (next != null) {
					JSONObject link = new JSONObject();
					link.put("rel", "next"); //$NON-NLS-1$ //$NON-NLS-2$
					link.put("href", baseUri == null ? next : java.net.URI.create(baseUri).resolve(next).toString()); //$NON-NLS-1$
					JSONArray links = new JSONArray();
					links.add(link);
					head.put("link", links); //$NON-NLS-1$
				}
				JSONObject body = new JSONObject();
				body.put("head", head); //$NON-NLS-1$
				JSONObject resultsObject = new JSONObject();
				resultsObject.put("bindings", bindings); //$NON-NLS-1$
				body.put("results", resultsObject); //$NON-NLS-1$
				Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
				body.serialize(writer);
				writer.flush();
			}
		};
	}
}
