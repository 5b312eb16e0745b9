/*
 * Builds a matrix of which row resources are linked to which column resources and returns it as
 * CSV. The constructor copies the row and column URIs, parses the JSON relation list and sets
 * every cell to an empty string. For each relation object, generateCSV runs a SPARQL query that
 * uses the relation as a property path with ?rowResource limited to the row URIs. It then appends
 * the relation's display text, or "X", to each cell whose row and column URIs match a result.
 * Missing titles are fetched in executeMatrixQuery before the first query, and the matrix and
 * title arrays then go to CSVUtils.
 */
package com.ibm.relm.explorer.service.query;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.QueryException;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.shared.impl.PrefixMappingImpl;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.path.PathParser;
import com.ibm.relm.explorer.service.nls.Messages;
import com.ibm.team.jfs.app.http.HttpInternalServerErrorException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;

public class MatrixView {
	
	private static Log logger = LogFactory.getLog(MatrixView.class);
	/**
	 * executeMatrixQuery substitutes the literal ?relation token with the parsed path and appends
	 * a VALUES clause after the closing brace.
	 */
	private static String QUERY_TEMPLATE =
		"SELECT *" +
		"WHERE {" + 
		"	?rowResource ?relation ?colResource ." +
		"}";

	/**
	 * Titles for every URI in one array are fetched with a single query by appending a VALUES
	 * clause over ?resource.
	 */
	private static String TITLE_QUERY_TEMPLATE =
			"PREFIX dcterms: <http://purl.org/dc/terms/>" +
			"SELECT *" +
			"WHERE {" +
			"	?resource dcterms:title ?title ." +
			"}";

	/**
	 * Index order of rows and cols defines the matrix coordinates; the title arrays run parallel
	 * to them and may be null until filled.
	 */
	private String [] rows;
	private String [] cols;
	private String [] rowTitles;
	private String [] colTitles;
	private String [][] matrix;
	/**
	 * Each element is cast to JSONObject and read for "relation" and an optional "display" string.
	 */
	private JSONArray relations;

	public MatrixView(String[] rowUris, 
					  String[] rowTitles, 
					  String[] colUris,
					  String[] colTitles,
					  String relations,
					  String rowQueryURI,
					  String rowVar,
					  String columnQueryURI,
					  String columnVar) throws IOException {
		this.rows = Arrays.copyOf(rowUris, rowUris.length);
		this.cols = Arrays.copyOf(colUris, colUris.length);
		this.rowTitles = rowTitles != null ? Arrays.copyOf(rowTitles, rowTitles.length) : null;
		this.colTitles = colTitles != null ? Arrays.copyOf(colTitles, colTitles.length) : null;

		// Starting every cell at "" lets generateCSV tell untouched cells from marked ones and
		// leaves unmatched cells blank in the CSV.
		this.matrix = new String[rows.length][cols.length];
		for ( int r = 0; r < rows.length; r++ )
			for ( int c = 0; c < cols.length; c++ )
				matrix[r][c] = "";

		this.relations = JSONArray.parse(new StringReader(relations));
	}

	
	private ResultSet executeMatrixQuery(IBasicJfsClient jfsClient, String relation) {
		logger.debug("executeMatrixQuery started");
		
		String sparql = null;
		try {
			// A supplied title array whose length differs from rows is discarded and refetched;
			// after a fetch the lengths match, so later calls skip this.
			if ( rowTitles == null || rowTitles.length != rows.length ) {
				rowTitles = new String[rows.length];
				Arrays.fill(rowTitles, "");
				_fillTitle(jfsClient, rows, rowTitles);
			}
			
			if ( colTitles == null || colTitles.length != cols.length ) {
				colTitles = new String[cols.length];
				Arrays.fill(colTitles, "");
				_fillTitle(jfsClient, cols, colTitles);
			}
			
			//Get the namespace prefixes
			List<String> prefixes = Vocabulary.getInstance().getPrefixes();
			StringBuffer pf = new StringBuffer();
			PrefixMapping pm = new PrefixMappingImpl();
			for(String prefix : prefixes){
			   String ns = Vocabulary.getInstance().getNamespaceForPrefix(prefix);
			   pf.append("PREFIX "+ prefix+ ": <"+ ns + ">");
			   pm.setNsPrefix(prefix, ns);
			}

			String path;
			try {
				// An unparsable relation raises QueryException, which is reported to the client as
				// an invalid relation instead of sending a broken query.
				path = PathParser.parse(relation, pm).toString();
			}
			catch(QueryException ex){
				logger.error(ex);
				throw new RmpsRuntimeException(Messages.getClientString("MatrixService.invalidRelation"), (JfsHttpException) null);
			}

			// quoteReplacement is needed because replaceAll treats $ and \ in the path text as
			// group references and escapes.
			sparql = pf.toString() + QUERY_TEMPLATE.replaceAll("\\?relation", Matcher.quoteReplacement(path));
			// With rows a and b this yields "VALUES (?rowResource) {(<a>)(<b>)}", so only matrix
			// rows are returned.
			StringBuffer values = new StringBuffer("VALUES (?rowResource) {");
			for ( String row : rows )
				values.append("(" + iriRef(row) + ")");
			values.append("}");
			sparql += values.toString();
			
			ResultSet result = QueryUtil.getQueryResult(jfsClient, sparql, null, null);
			
			logger.debug("executeMatrixQuery ended successfully");
			return result;
		}
		catch(HttpInternalServerErrorException ex){
			logger.error(ex);
			logger.error(sparql);
			throw new RmpsRuntimeException(Messages.getClientString("MatrixService.invalidRelation"), (JfsHttpException) ex);
		}
	}
	
	/**
	 * Percent-encodes space, control characters and the characters that SPARQL forbids inside an
	 * IRI reference. For example, "a b<c" becomes "<a%20b%3Cc>". All other characters are copied
	 * unchanged.
	 */
	private static String iriRef(String uri) {
		StringBuilder sb = new StringBuilder("<");
		for ( int i = 0; i < uri.length(); i++ ) {
			char c = uri.charAt(i);
			if ( c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0 )
				sb.append(String.format("%%%02X", (int) c));
			else
				sb.append(c);
		}
		return sb.append('>').toString();
	}

	/**
	 * Writes each title found into titles at the index of its URI; URIs without a title keep the
	 * "" the caller filled in.
	 */
	private void _fillTitle(IBasicJfsClient jfs, String[] uris, String[] titles) throws HttpInternalServerErrorException {
		StringBuffer values = new StringBuffer("VALUES (?resource) {");
		for ( String uri : uris )
			values.append("(" + iriRef(uri) + ")");
		values.append("}");

		String sparql = TITLE_QUERY_TEMPLATE + values.toString();
		ResultSet results = QueryUtil.getQueryResult(jfs, sparql, null, null);
		while ( results.hasNext() ) {
			Binding binding = results.nextBinding();
			Iterator<Var> vars = binding.vars();
			
			String resource = null;
			String title = null;
			
		    while ( vars.hasNext() ) {
		    	Var var = vars.next();
		        String name = var.getName();
		        Node n = binding.get(var);
		        
		        if ( n.isURI() && name.equals("resource") )
		        	resource = n.getURI();
		        else if ( n.isLiteral() && name.equals("title") )
		        	title = n.getLiteral().getLexicalForm();
		    }
		    
		    // Results lacking a URI resource or a literal title are ignored.
		    if ( resource == null || title == null )
		    	continue;
		    
		    // set title
		    for ( int i = uris.length - 1; i >= 0; i-- ) {
		    	if ( resource.equals(uris[i]) ) {
		    		titles[i] = title;
		    		break;
		    	}
		    }
		}
	}
	
	public String generateCSV(HttpRequest request) {
		logger.debug("generateCSV started");
		
		// One client built from the incoming request serves the title and matrix queries for every
		// relation.
		IBasicJfsClient jfsClient = JfsBasicClient.create(request);
		
		for (Object o : relations) {
			JSONObject rel = (JSONObject) o;
			ResultSet results = executeMatrixQuery(jfsClient, (String) rel.get("relation"));

			while ( results.hasNext() ) {
				Binding binding = results.nextBinding();
				Iterator<Var> vars = binding.vars();
				
				String rowResource = null;
				String colResource = null;
				
			    while (vars.hasNext()) {
			        Var var = vars.next();
			        String name = var.getName();
			        Node n = binding.get(var);
			        
			        if ( n.isURI() ) {
			        	String val = n.getURI();
			        	
			        	if ( name.equals("rowResource") )
			        		rowResource = val;
			        	else if ( name.equals("colResource") )
			        		colResource = val;
			        }
			    }
			    
			    // A result with no URI for a side leaves it null, so equals never matches and the
			    // result is dropped; duplicate row or column URIs are all marked.
			    for ( int r = 0; r < rows.length; r++ ) {
			    	if ( rows[r].equals(rowResource) ) {
			    		for ( int c = 0; c < cols.length; c++ ) {
					    	if ( cols[c].equals(colResource) ) {
					    		Object d = rel.get("display");
					    		String v = d != null ? (String) d : "X";
					    		String prevValue = matrix[r][c];
					    		// Marks accumulate with a space: a cell hit by a relation without
					    		// display and then by one with display "dep" ends as "X dep".
					    		matrix[r][c] = prevValue != null && !prevValue.isEmpty() ? new StringBuilder(prevValue).append(" ").append(v).toString() : v;
					    	}
					    }
			    	}
			    }
			}
		}

		return CSVUtils.generateCSV(matrix, cols, colTitles, rows, rowTitles);
	}
}
