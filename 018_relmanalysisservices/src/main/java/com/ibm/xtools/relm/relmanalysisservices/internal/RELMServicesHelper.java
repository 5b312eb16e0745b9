/*
 * Runs SPARQL queries against the query engine and turns their solutions into analysis elements
 * and relations. Each public query method gets query text from SparqlQueries, built from the given
 * URIs and filters. It then passes that text to the private query method, which times the call,
 * logs it by duration and rethrows engine failures as AnalysisServicesException. createElement and
 * createRelation wrap a QuerySolution in ResourceSolution or LinkedResourceSolution to read URIs
 * and labels, and Direction decides which end of a link is already known. The remaining string
 * helpers shorten URIs into display names, and no state is kept apart from the logger.
 */
package com.ibm.xtools.relm.relmanalysisservices.internal;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.sparql.resultset.XMLInput;
import com.ibm.relm.explorer.service.query.QueryUtil;
import com.ibm.relm.lqe.LqeUnauthorizedException;
import com.ibm.team.jfs.app.http.HttpInternalServerErrorException;
import com.ibm.xtools.impactanalysis.common.ICommonFilters;
import com.ibm.xtools.impactanalysis.impact.provider.AnalysisServicesException;
import com.ibm.xtools.impactanalysis.impact.provider.IResultAnalysisElement;
import com.ibm.xtools.impactanalysis.impact.provider.IResultAnalysisRelation2;
import com.ibm.xtools.relm.relmanalysisservices.RELMResultAnalysisElement;
import com.ibm.xtools.relm.relmanalysisservices.RELMResultAnalysisRelation;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsSystemBasicClient;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class RELMServicesHelper {
	
	/**
	 * IN means the known resource is the link's object and the solution describes the subject,
	 * while OUT is the reverse, as createRelation applies it.
	 */
	public enum Direction {
		IN, OUT
	}

    private static final Logger LOG = Logger.getLogger(RELMServicesHelper.class);
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	
    private ResultSet query(IBasicJfsClient jfsClient, String queryName, String queryText) {
        try {
            long start = System.nanoTime();
            ResultSet queryResult = QueryUtil.getQueryResult(jfsClient, queryText, "0", "0");
            // Nanoseconds divided by 1,000,000 give whole milliseconds, so 6,200,000,000 ns
            // becomes 6200 ms.
            long timeInMS = (System.nanoTime() - start) / (1000 * 1000);
            // The checks are independent, so a 6200 ms query logs both a warning and an info line,
            // a 700 ms query logs info only, and faster ones log only when debug is enabled.
            if (timeInMS > 5000) {
                LOG.warn(MessageFormat.format("The following query {0} took: {1,number}ms...", //$NON-NLS-1$
                        queryName, Long.valueOf(timeInMS)));
            }
            if (timeInMS > 500) {
                LOG.info(MessageFormat.format("The following query {0} took: {1,number}ms...", //$NON-NLS-1$
                        queryName, Long.valueOf(timeInMS)));
            } else if (LOG.isDebugEnabled()) {
                LOG.debug(MessageFormat.format("The following query {0} took: {1,number}ms...", //$NON-NLS-1$
                        queryName, Long.valueOf(timeInMS)));
            }
            if (LOG.isTraceEnabled()) {
                LOG.trace("\n" + queryText); //$NON-NLS-1$
            }

            return queryResult;
        } catch (LqeUnauthorizedException e) {
            // The response headers of the unauthorized reply travel with the wrapped exception so
            // callers can inspect them.
            throw new AnalysisServicesException(e, e.getResponseHeaders());
        } catch (HttpInternalServerErrorException e) {
            throw new AnalysisServicesException(e);
        }
    }
	
	public ResultSet getReferringElementsNoTypes(IBasicJfsClient jfsClient, Set<String> objects, ICommonFilters filter) throws AnalysisServicesException {
		String query = SparqlQueries.inboundLinksNoTypesQuery(objects, filter);
		return query(jfsClient, "inboundLinksNoTypesQuery", query); //$NON-NLS-1$
	}

	public ResultSet getReferredByNoTypes(IBasicJfsClient jfsClient, Set<String> subjects, ICommonFilters filter)  {

		String query = SparqlQueries.outboundLinkQueryNoTypes(subjects, filter);
		return query(jfsClient, "outboundLinkQueryNoTypes", query); //$NON-NLS-1$
	}
	
	public ResultSet getTypes(IBasicJfsClient jfsClient, Set<String> subjects) {
		String query = SparqlQueries.typesQuery(subjects);
		return query(jfsClient, "typesQuery", query); //$NON-NLS-1$
	}
	
	public ResultSet getElementsDetailsNoTypes(IBasicJfsClient jfsClient, Set<String> current) {
		String query = SparqlQueries.elementDetailsQueryNoTypes(current);
		return query(jfsClient, "elementDetailsQueryNoTypes", query); //$NON-NLS-1$
	}
	
	/**
	 * The artifacts with a literal that matches the text, found by the explorer's full-text search
	 * over the query engine, as the application.
	 */
	public List<String> locateLucine(String pattern, Map<String, List<String>> filters) {		
		List<String> found = new ArrayList<String>();
		try {
			// Runs the full-text search with a client from JfsSystemBasicClient.create() rather
			// than a caller-supplied one, and parses the XML reply into a result set.
			ResultSet hits = XMLInput.fromXML(QueryUtil.getFullTextSearchAsXML(JfsSystemBasicClient.create(), pattern, false, null, null, null, false, null));
			while (hits.hasNext()) {
				RDFNode artifact = hits.next().get("artifact"); //$NON-NLS-1$
				// Keeps only URI resources bound to "artifact" and skips repeats via a linear list
				// lookup, so results stay in first-seen order without duplicates.
				if (artifact != null && artifact.isURIResource() && !found.contains(artifact.asResource().getURI())) {
					found.add(artifact.asResource().getURI());
				}
			}
		} catch (HttpInternalServerErrorException e) {
			throw new AnalysisServicesException(e);
		}
		return found;
	}
	
	public ResultSet locateSparql(IBasicJfsClient jfsClient, String pattern, Map<String, List<String>> filters, List<String> elementsToSearch) {
		String query = SparqlQueries.locateQuery(pattern, elementsToSearch);
		return query(jfsClient, "locateQuery", query); //$NON-NLS-1$
	}
	
	public ResultSet getAllElementTypesForTools(IBasicJfsClient jfsClient, String tool) {
		String query = SparqlQueries.typesFoundInDomainQuery(tool);
		return query(jfsClient, "getAllElementTypesForTools", query);
	}
	
	public ResultSet getAllLinkTypesForTools(IBasicJfsClient jfsClient, String tool) {
		String query = SparqlQueries.predicatesFoundInDomainQuery(tool);
		return query(jfsClient, "getAllLinkTypesForTools", query);
	}
	
	/**
	 * Delegates with an empty element list, so the locate query gets no element URIs added.
	 */
	public ResultSet locateSparql(IBasicJfsClient jfsClient, String pattern, Map<String, List<String>> filters) {
		return locateSparql(jfsClient, pattern, filters, new ArrayList<String>());
	}
	
	
	public IResultAnalysisElement createElement(QuerySolution soln) {
		return createElement(new ResourceSolution(soln));
	}
	
	private static IResultAnalysisElement createElement(ResourceSolution resourceSolution) {
		String resourceUri = resourceSolution.resourceUri();
		String name = resourceSolution.elementLabel();
		// Labels longer than 70 characters keep their first 70 plus "...", so a 100-character
		// label becomes 73 characters.
		String truncatedName = name.length() > 70 ? new StringBuilder(name.substring(0, 70)).append("...").toString() : name;
		IResultAnalysisElement res = new RELMResultAnalysisElement(resourceUri, truncatedName, 
				resourceSolution.domainUri(), resourceSolution.resourceTypeUris());
		
		return res;
	}

	public static IResultAnalysisRelation2 createRelation(QuerySolution soln, Direction direction) {
		LinkedResourceSolution linkSoln = new LinkedResourceSolution(soln, direction);
		String predicateUri = linkSoln.predicateUri();
		IResultAnalysisElement subject;
		IResultAnalysisElement object;
		
		if (direction == Direction.IN) {
			// For IN the solution's other resource is the subject, built with its full label and
			// types, while the known object gets an empty name and a null domain.
			subject = createElement(linkSoln.getUnknownResourceSolution());
			// empty name on object
			object = new RELMResultAnalysisElement(linkSoln.knownResourceUri(), EMPTY_STRING, null, linkSoln.getKnownResourceTypes());
		} else {
			// empty name on subject
			subject = new RELMResultAnalysisElement(linkSoln.knownResourceUri(), EMPTY_STRING, null, linkSoln.getKnownResourceTypes());
			object = createElement(linkSoln.getUnknownResourceSolution());
		}
		// If domains of source resource and target resource are different,
		// then the link crosses domains
		boolean crossDomainLink = ! linkSoln.sourceResourceDomainUri().equals (linkSoln.getUnknownResourceSolution().domainUri());
		// A null predicate label falls back to createNameFromUri; the relation's sixth argument is
		// always the known element and the seventh the newly found one, whichever direction
		// applies.
		String linkName = linkSoln.predicateLabel();
		
		// create the actual relation
		IResultAnalysisRelation2 rel = new RELMResultAnalysisRelation(
				(linkName != null) ? linkName : createNameFromUri(predicateUri), 
						predicateUri, subject, object, crossDomainLink,
						(direction == Direction.OUT) ? subject : object, (direction == Direction.IN) ? subject : object);

		return rel;
	}
	
	/**
	 * Takes the text after the last '/', or the whole URI when there is none, and squeezes
	 * anything over 30 characters to its first 7, "..." and its last 20, so a 40-character segment
	 * becomes exactly 30 characters.
	 */
	public static String createNameFromUri(String uri) {
		String name = uri;
		int slashIndex = name.lastIndexOf('/');
		int stripIndex = slashIndex;
		if (stripIndex != -1) {
			name = name.substring(stripIndex + 1);
		}
		if (name.length() > 30) {
			name = new StringBuilder(name.substring(0, 7))
					.append("...")
					.append(name.substring(name.length()-20, name.length()))
					.toString();
		}
		return name;
	}

	/**
	 * Literals return their lexical string, and resources return their full string or, when
	 * presentable, only the last segment; any other node yields null.
	 */
	public String getQueryNodeAsString(RDFNode node, boolean presentable) {
		if (node == null) {
			return null;
		}
		if (node.isLiteral()) {
			return node.asLiteral().getString();
		} else if (node.isResource() || node.isURIResource()) {
			if (presentable) {
				return getLastPart(node.toString());
			}
			return node.asResource().toString();
			
		} else {
			return null;
		}
	}

	public String getLastPart(String text) {
		if (text == null) {
			return null;
		}
		String nodeStr = text;
		int indexOfHash = nodeStr.lastIndexOf('#');
		nodeStr = nodeStr.substring(indexOfHash + 1);
		indexOfHash = nodeStr.lastIndexOf('/');
		nodeStr = nodeStr.substring(indexOfHash + 1);
		return nodeStr;
	}
	
	public String getFirstPart(String text) {
		if (text == null) {
			return null;
		}
		String nodeStr = text;
		int indexOfHash = nodeStr.lastIndexOf('#');
		nodeStr = (indexOfHash != -1) ? nodeStr.substring(0,indexOfHash) : nodeStr;
		return nodeStr;
	}

	public ResultSet computeTypeTree(IBasicJfsClient jfsClient, Set<String> artifactSet, ICommonFilters filter) {
		String query = SparqlQueries.getComputeTypeTreeQuery(artifactSet, filter);
		return query(jfsClient, "computeTypeTree", query); //$NON-NLS-1$
	}

	/**
	 * Engine failures reach the caller as AnalysisServicesException raised inside query.
	 */
	public ResultSet getConfigurationGraph(IBasicJfsClient jfsClient, String contextConfigVersionUri)
			throws AnalysisServicesException {
		String query = SparqlQueries.configurationGraphQuery(contextConfigVersionUri);
		return query(jfsClient, "configurationGraphQuery", query); //$NON-NLS-1$
	}

}
