// Stand-in team server and query engine: runs a SPARQL query with Jena ARQ over a dataset and writes its results -
// solutions as SPARQL results XML or JSON (with an optional next-page link in the head), a boolean for ASK, and the
// RDF of CONSTRUCT and DESCRIBE as RDF/XML (or Turtle when asked).
package standin.storage;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.DatasetFactory;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.Syntax;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.sparql.core.DatasetGraph;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.binding.Binding;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

public final class SparqlResults {

	public static final String XML = "application/sparql-results+xml"; //$NON-NLS-1$
	public static final String JSON = "application/sparql-results+json"; //$NON-NLS-1$
	private static final String RESULTS_NAMESPACE = "http://www.w3.org/2005/sparql-results#"; //$NON-NLS-1$

	/** What a query gave: solutions (SELECT), a boolean (ASK) or RDF (CONSTRUCT, DESCRIBE). */
	public static final class Outcome {
		public final List<String> variables;
		public final List<Binding> rows;
		public final Boolean answer;
		public final Model model;

		Outcome(List<String> variables, List<Binding> rows, Boolean answer, Model model) {
			this.variables = variables;
			this.rows = rows;
			this.answer = answer;
			this.model = model;
		}
	}

	/** A response body and its content type. */
	public static final class Body {
		public final String contentType;
		public final byte[] content;

		Body(String contentType, byte[] content) {
			this.contentType = contentType;
			this.content = content;
		}
	}

	private SparqlResults() {
	}

	/**
	 * Runs the query (ARQ syntax) over the dataset, one query at a time (the registry and optimizer of this ARQ are not
	 * safe for concurrent queries); the caller holds whatever lock guards the dataset.
	 *
	 * @throws com.hp.hpl.jena.query.QueryParseException when the text is no valid query
	 */
	public static synchronized Outcome run(String sparql, DatasetGraph dataset) {
		TextMatchFunction.register();
		Query query = QueryFactory.create(sparql, Syntax.syntaxARQ);
		QueryExecution execution = QueryExecutionFactory.create(query, DatasetFactory.create(dataset));
		try {
			if (query.isSelectType()) {
				ResultSet results = execution.execSelect();
				List<Binding> rows = new ArrayList<Binding>();
				while (results.hasNext()) {
					rows.add(results.nextBinding());
				}
				if (query.hasGroupBy() && rows.size() == 1 && !hasSolution(query, dataset)) {
					// ARQ answers one empty group when nothing matches; grouped by variables, the answer has no rows
					rows.clear();
				}
				return new Outcome(new ArrayList<String>(results.getResultVars()), rows, null, null);
			}
			if (query.isAskType()) {
				return new Outcome(null, null, execution.execAsk(), null);
			}
			return new Outcome(null, null, null, query.isConstructType() ? execution.execConstruct() : execution.execDescribe());
		} finally {
			execution.close();
		}
	}

	private static boolean hasSolution(Query query, DatasetGraph dataset) {
		Query ask = QueryFactory.make();
		ask.setQueryAskType();
		ask.setPrefixMapping(query.getPrefixMapping());
		ask.setQueryPattern(query.getQueryPattern());
		if (query.hasValues()) {
			ask.setValuesDataBlock(query.getValuesVariables(), query.getValuesData());
		}
		QueryExecution execution = QueryExecutionFactory.create(ask, DatasetFactory.create(dataset));
		try {
			return execution.execAsk();
		} finally {
			execution.close();
		}
	}

	/** Whether the Accept header asks for JSON before (or instead of) XML. */
	public static boolean wantsJson(String accept) {
		if (accept == null) {
			return false;
		}
		String lower = accept.toLowerCase(Locale.ENGLISH);
		int json = lower.indexOf("json"); //$NON-NLS-1$
		int xml = lower.indexOf("xml"); //$NON-NLS-1$
		return json >= 0 && (xml < 0 || json < xml);
	}

	/** The body for the outcome: the given rows of a SELECT (with the next-page link, if any), an ASK answer or RDF. */
	public static Body answer(Outcome outcome, List<Binding> rows, String accept, String nextLink) {
		if (outcome.model != null) {
			boolean turtle = accept != null && accept.toLowerCase(Locale.ENGLISH).contains("turtle"); //$NON-NLS-1$
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			outcome.model.write(out, turtle ? "TURTLE" : "RDF/XML", null); //$NON-NLS-1$ //$NON-NLS-2$
			return new Body(turtle ? "text/turtle;charset=UTF-8" : "application/rdf+xml;charset=UTF-8", out.toByteArray()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		boolean json = wantsJson(accept);
		String text = json ? json(outcome, rows, nextLink) : xml(outcome, rows, nextLink);
		return new Body((json ? JSON : XML) + ";charset=UTF-8", text.getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
	}

	private static String xml(Outcome outcome, List<Binding> rows, String nextLink) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<sparql xmlns=\"") //$NON-NLS-1$
				.append(RESULTS_NAMESPACE).append("\">\n  <head>\n"); //$NON-NLS-1$
		if (outcome.variables != null) {
			for (String variable : outcome.variables) {
				xml.append("    <variable name=\"").append(escape(variable)).append("\"/>\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if (nextLink != null) {
			xml.append("    <link rel=\"next\" href=\"").append(escape(nextLink)).append("\"/>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		xml.append("  </head>\n"); //$NON-NLS-1$
		if (outcome.answer != null) {
			return xml.append("  <boolean>").append(outcome.answer).append("</boolean>\n</sparql>\n").toString(); //$NON-NLS-1$ //$NON-NLS-2$
		}
		xml.append("  <results>\n"); //$NON-NLS-1$
		for (Binding row : rows) {
			xml.append("    <result>\n"); //$NON-NLS-1$
			for (String variable : outcome.variables) {
				Node node = row.get(Var.alloc(variable));
				if (node == null) {
					continue;
				}
				xml.append("      <binding name=\"").append(escape(variable)).append("\">"); //$NON-NLS-1$ //$NON-NLS-2$
				if (node.isURI()) {
					xml.append("<uri>").append(escape(node.getURI())).append("</uri>"); //$NON-NLS-1$ //$NON-NLS-2$
				} else if (node.isBlank()) {
					xml.append("<bnode>").append(escape(node.getBlankNodeLabel())).append("</bnode>"); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					xml.append("<literal"); //$NON-NLS-1$
					if (node.getLiteralLanguage() != null && !node.getLiteralLanguage().isEmpty()) {
						xml.append(" xml:lang=\"").append(escape(node.getLiteralLanguage())).append('"'); //$NON-NLS-1$
					} else if (node.getLiteralDatatypeURI() != null) {
						xml.append(" datatype=\"").append(escape(node.getLiteralDatatypeURI())).append('"'); //$NON-NLS-1$
					}
					xml.append('>').append(escape(node.getLiteralLexicalForm())).append("</literal>"); //$NON-NLS-1$
				}
				xml.append("</binding>\n"); //$NON-NLS-1$
			}
			xml.append("    </result>\n"); //$NON-NLS-1$
		}
		return xml.append("  </results>\n</sparql>\n").toString(); //$NON-NLS-1$
	}

	private static String json(Outcome outcome, List<Binding> rows, String nextLink) {
		StringBuilder json = new StringBuilder("{\n  \"head\": {"); //$NON-NLS-1$
		if (outcome.variables != null) {
			json.append(" \"vars\": ["); //$NON-NLS-1$
			for (int i = 0; i < outcome.variables.size(); i++) {
				json.append(i == 0 ? "" : ", ").append(string(outcome.variables.get(i))); //$NON-NLS-1$ //$NON-NLS-2$
			}
			json.append(']');
		}
		if (nextLink != null) {
			json.append(outcome.variables != null ? "," : "").append(" \"link\": [ { \"rel\": \"next\", \"href\": ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					.append(string(nextLink)).append(" } ]"); //$NON-NLS-1$
		}
		json.append(" },\n"); //$NON-NLS-1$
		if (outcome.answer != null) {
			return json.append("  \"boolean\": ").append(outcome.answer).append("\n}\n").toString(); //$NON-NLS-1$ //$NON-NLS-2$
		}
		json.append("  \"results\": { \"bindings\": ["); //$NON-NLS-1$
		for (int r = 0; r < rows.size(); r++) {
			json.append(r == 0 ? "\n    {" : ",\n    {"); //$NON-NLS-1$ //$NON-NLS-2$
			boolean first = true;
			for (String variable : outcome.variables) {
				Node node = rows.get(r).get(Var.alloc(variable));
				if (node == null) {
					continue;
				}
				json.append(first ? " " : ", ").append(string(variable)).append(": { \"type\": "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				first = false;
				if (node.isURI()) {
					json.append("\"uri\", \"value\": ").append(string(node.getURI())); //$NON-NLS-1$
				} else if (node.isBlank()) {
					json.append("\"bnode\", \"value\": ").append(string(node.getBlankNodeLabel())); //$NON-NLS-1$
				} else {
					json.append("\"literal\", \"value\": ").append(string(node.getLiteralLexicalForm())); //$NON-NLS-1$
					if (node.getLiteralLanguage() != null && !node.getLiteralLanguage().isEmpty()) {
						json.append(", \"xml:lang\": ").append(string(node.getLiteralLanguage())); //$NON-NLS-1$
					} else if (node.getLiteralDatatypeURI() != null) {
						json.append(", \"datatype\": ").append(string(node.getLiteralDatatypeURI())); //$NON-NLS-1$
					}
				}
				json.append(" }"); //$NON-NLS-1$
			}
			json.append(" }"); //$NON-NLS-1$
		}
		return json.append("\n  ] }\n}\n").toString(); //$NON-NLS-1$
	}

	private static String string(String text) {
		return '"' + new String(JsonStringEncoder.getInstance().quoteAsString(text)) + '"';
	}

	/** Escapes text for XML content and attributes, leaving out characters XML 1.0 cannot hold. */
	static String escape(String text) {
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				escaped.append("&amp;"); //$NON-NLS-1$
				break;
			case '<':
				escaped.append("&lt;"); //$NON-NLS-1$
				break;
			case '>':
				escaped.append("&gt;"); //$NON-NLS-1$
				break;
			case '"':
				escaped.append("&quot;"); //$NON-NLS-1$
				break;
			default:
				if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
					escaped.append(c);
				}
			}
		}
		return escaped.toString();
	}
}
