package com.ibm.xtools.relm.relmanalysisservices;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.xtools.impactanalysis.common.ICommonFilters;
import com.ibm.xtools.impactanalysis.impact.provider.AnalysisServicesException;
import com.ibm.xtools.impactanalysis.impact.provider.IAnalysisDataProvider2;
import com.ibm.xtools.impactanalysis.impact.provider.IResultAnalysisElement;
import com.ibm.xtools.impactanalysis.impact.provider.IResultAnalysisRelation;
import com.ibm.xtools.impactanalysis.impact.provider.IResultAnalysisRelation2;
import com.ibm.xtools.impactanalysis.impact.provider.IResultAnalysisTool;
import com.ibm.xtools.impactanalysis.impact.provider.ITypeTreeResult;
import com.ibm.xtools.relm.relmanalysisservices.internal.RELMCommonDomainConstants;
import com.ibm.xtools.relm.relmanalysisservices.internal.RELMServicesHelper;
import com.ibm.xtools.relm.relmanalysisservices.internal.TypeAndDomainSolution;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.xtools.rmpx.common.log.RmpxLog;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpRequest;

/**
 * Service's data provider
 */
public class RELMDataServicesProvider implements IAnalysisDataProvider2 {

    /**
     * Provides element details, incoming and outgoing relations and type trees for the RELM
     * domain, optionally limited to one configuration context.
     */
    private static final RmpxLog LOG = RmpxLog.getLog(RELMDataServicesProvider.class);

    /**
     * A cache containing configuration statements, this cache is used to
     * optimize calls to the configuration statements.
     */
    private class ConfigurationCache {
        private IBasicJfsClient jfsClient;

        private URI contextConfigVersionUri;

        private List<Statement> cache = null;

        ConfigurationCache(IBasicJfsClient jfsClient, URI contextConfigVersionUri) {
            this.jfsClient = jfsClient;
            this.contextConfigVersionUri = contextConfigVersionUri;
        }

        /**
         * Check if input statement matches a statement in the cache.
         * 
         * @param subject
         * @param predicate
         * @param object
         * @return
         */
        boolean hasMatchingStatement(String subject, String predicate, String object) {
            // The configuration graph is queried lazily, on the first binding check only; later
            // checks on the same thread reuse the loaded list.
            if (cache == null) {
                cache = loadCache();
            }

            for (Statement statement : cache) {
                if (statement.isMatch(subject, predicate, object)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Load the cache with configuration statements.
         * 
         * @return
         */
        List<Statement> loadCache() {
            List<Statement> cache = new ArrayList<Statement>();
            ResultSet results = helper.getConfigurationGraph(jfsClient, contextConfigVersionUri.toString());
            LOG.trace("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
            LOG.trace("getConfigurationGraph results....");
            while (results.hasNext()) {
                QuerySolution soln = results.next();
                String subject = soln.get("subject").toString();
                String predicate = soln.get("predicate").toString();
                String object = soln.get("object").toString();
                cache.add(new Statement(subject, predicate, object));
                LOG.trace(soln.toString());
            }
            LOG.trace("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
            return cache;
        }

    }

    /**
     * A statement, used to cache objects returned from configuration query.
     */
    static class Statement {
        private String subject;

        private String predicate;

        private String object;

        Statement(String subject, String predicate, String object) {
            this.subject = subject;
            this.predicate = predicate;
            this.object = object;
        }

        /**
         * Check to see match with input.
         * 
         * @param subject
         * @param predicate
         * @param object
         * @return
         */
        boolean isMatch(String subject, String predicate, String object) {
            // Matching is exact string equality on all three parts, with no normalisation.
            if (this.subject.equals(subject) && this.predicate.equals(predicate) && this.object.equals(object)) {
                return true;
            }
            return false;
        }

    }

    private RELMServicesHelper helper = null;

    /**
     * Thread local variable that contains data about configuration management
     * statements.
     */
    private static final ThreadLocal<ConfigurationCache> threadLocal = new ThreadLocal<ConfigurationCache>();

    private IBasicJfsClient jfsClient;

    /**
     * constructor
     */
    public RELMDataServicesProvider() {
        helper = new RELMServicesHelper();
    }

    public List<IResultAnalysisTool> getAllTools(boolean isDistributed) throws AnalysisServicesException {
        List<IResultAnalysisTool> returnedRes = new ArrayList<IResultAnalysisTool>(1);
        returnedRes.add(new RELMResultAnalysisTool("http://ibm.com/relm/static/domain", RELMCommonDomainConstants
                .getDomainLabel(), null, null, null));
        return returnedRes;
    }

    @Override
    public List<IResultAnalysisElement> getElementDetails(Set<String> current) throws AnalysisServicesException {

        ResultSet result = helper.getElementsDetailsNoTypes(jfsClient, current);
        List<IResultAnalysisElement> returnedRes = new LinkedList<IResultAnalysisElement>();
        LOG.trace("getElementDetailsTypesSeparate results....");
        TypeTracker typeTracker = new TypeTracker();
        while (result.hasNext()) {
            QuerySolution soln = result.next();
            LOG.trace(soln.toString());
            // The element must be a RELMResultAnalysisElement, or the cast below fails.
            IResultAnalysisElement element = helper.createElement(soln);
            // need to keep track of element which are in our result set
            // so when we add their types we can see if they are in the result.
            typeTracker.addResource(element.getURI(), (RELMResultAnalysisElement) element);
            returnedRes.add(element);

        }

        // run another query for all the types of the base resources.
        ResultSet types = helper.getTypes(jfsClient, typeTracker.keySet());
        while (types.hasNext()) {
            QuerySolution soln = types.next();
            // only interested in elements in our tracker.
            Resource elementUriResource = soln.getResource("elementUri");
            Resource typeUriResource = soln.getResource("typeUri");
            if (elementUriResource != null && typeUriResource != null) {
                String sourceUri = elementUriResource.getURI();
                String typeUri = typeUriResource.getURI();
                typeTracker.addTypeToResources(sourceUri, typeUri);
            } // otherwise ignore the other returned elements which might be
            // in the graph.
        }

        return returnedRes;
    }

    /**
     * Filter objects which should stop the promotion. Objects can be stopped if
     * there are no bindings and/or objects have been filtered due to scoping.
     * 
     * @param objects
     * @return filtered objects.
     */
    private Set<String> filterObjectsToStop(Set<String> objects) {
        Set<String> filteredObjects = new HashSet<String>();
        for (String object : objects) {
            // Both checks depend on the thread's configuration context, so init must run before
            // these lookups.
            if (isConfigurationVersionAndNotTheContext(object)) {
                continue;
            }
            if (isProductWithNoConfiguration(object)) {
                continue;
            }
            filteredObjects.add(object);
        }
        return filteredObjects;
    }

    /**
     * Objects may contain product and/or configuration objects outside of the
     * single promoted configuration context. These objects should be filtered.
     * Only one configuration version should remain per element.
     * 
     * @param uri
     * @return
     */
    private boolean isConfigurationVersionAndNotTheContext(String uri) {
        if (uri.contains("productdef/resource/configurationVersion")) {
            ConfigurationCache configurationCache = threadLocal.get();
            // With no context, every configuration version URI is dropped. With a context, only
            // the context's own version is kept.
            if (configurationCache == null || !configurationCache.contextConfigVersionUri.toString().equals(uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if this element uri is a product element It should be ignored if
     * there are currently no configuration elements.
     * 
     * @param uri
     * @return
     */
    private boolean isProductWithNoConfiguration(String uri) {
        // Item version URIs are dropped only when no configuration context is set.
        if (threadLocal.get() != null) {
            return false;
        }
        return uri.contains("productdef/resource/itemVersion");
    }

    @Override
    public List<IResultAnalysisRelation> getIncomingElements(Set<String> objects, ICommonFilters filter,
            boolean unused) throws AnalysisServicesException {
        List<IResultAnalysisRelation> returnedRes = new LinkedList<IResultAnalysisRelation>();

        Set<String> objectsToSearch = filterObjectsToStop(objects);
        // Returns an empty list without any query when every input is filtered out.
        if (objectsToSearch.isEmpty()) {
            return returnedRes;
        }

        ResultSet result = helper.getReferringElementsNoTypes(jfsClient, objectsToSearch, filter);
        TypeTracker typeTracker = new TypeTracker();
        LOG.trace("getIncomingElementsTypesSeparate results....");
        while (result.hasNext()) {
            QuerySolution soln = result.next();
            if (!isValidStatement(soln)) {
                continue;
            }
            IResultAnalysisRelation2 relation = RELMServicesHelper.createRelation(soln, RELMServicesHelper.Direction.IN);
            // Both ends of the relation are tracked so that both of them receive their types.
            typeTracker.addResource(relation.getKnownResource().getURI(), (RELMResultAnalysisElement) relation
                    .getKnownResource());
            typeTracker.addResource(relation.getUnKnownResource().getURI(), (RELMResultAnalysisElement) relation
                    .getUnKnownResource());
            ((List) returnedRes).add(relation);
            LOG.trace(soln.toString());
        }

        // run another query for all the types of the base resources.
        ResultSet types = helper.getTypes(jfsClient, typeTracker.keySet());
        while (types.hasNext()) {
            QuerySolution soln = types.next();
            Resource elementUriResource = soln.getResource("elementUri");
            Resource typeUriResource = soln.getResource("typeUri");
            if (elementUriResource != null && typeUriResource != null) {
                String sourceUri = elementUriResource.getURI();
                String typeUri = typeUriResource.getURI();
                typeTracker.addTypeToResources(sourceUri, typeUri);
            }
        }

        return returnedRes;
    }

    @Override
    public List<IResultAnalysisRelation> getOutgoingElements(Set<String> subjects, ICommonFilters filter,
            boolean unused) throws AnalysisServicesException {
        List<IResultAnalysisRelation> returnedRes = new LinkedList<IResultAnalysisRelation>();

        Set<String> subjectsToSearch = filterObjectsToStop(subjects);
        if (subjectsToSearch.isEmpty()) {
            return returnedRes;
        }

        ResultSet result = helper.getReferredByNoTypes(jfsClient, subjectsToSearch, filter);
        LOG.trace("getOutgoingElementsTypesSeparate results....");
        TypeTracker typeTracker = new TypeTracker();
        while (result.hasNext()) {
            QuerySolution soln = result.next();
            if (!isValidStatement(soln)) {
                continue;
            }
            IResultAnalysisRelation2 relation = RELMServicesHelper.createRelation(soln, RELMServicesHelper.Direction.OUT);
            typeTracker.addResource(relation.getKnownResource().getURI(), (RELMResultAnalysisElement) relation
                    .getKnownResource());
            typeTracker.addResource(relation.getUnKnownResource().getURI(), (RELMResultAnalysisElement) relation
                    .getUnKnownResource());
            ((List) returnedRes).add(relation);
            LOG.trace(soln.toString());
        }

        // run another query for all the types of the base resources.
        ResultSet types = helper.getTypes(jfsClient, typeTracker.keySet());
        while (types.hasNext()) {
            QuerySolution soln = types.next();
            // only interested in elements in our tracker.
            Resource elementUriResource = soln.getResource("elementUri");
            Resource typeUriResource = soln.getResource("typeUri");
            LOG.trace(soln.toString());
            if (elementUriResource != null && typeUriResource != null) {
                String sourceUri = elementUriResource.getURI();
                String typeUri = typeUriResource.getURI();
                typeTracker.addTypeToResources(sourceUri, typeUri);
            } // otherwise ignore the other returned elements which might be
            // in the graph.
        }

        return returnedRes;
    }

    private boolean isValidStatement(QuerySolution soln) {
        // Without a context, every statement passes. With one, only pd#binding statements are
        // checked, and they must appear in the context's configuration graph.
        if (threadLocal.get() == null) {
            return true;
        }
        String predicate = soln.get("predicateUri").toString();
        if (!predicate.equals("http://jazz.net/ns/pd#binding")) {
            return true;
        }
        String subject = soln.get("subject").toString();
        String object = soln.get("object").toString();
        return threadLocal.get().hasMatchingStatement(subject, predicate, object);
    }

    /**
     * Maps a URI to every element object created for it, since one resource can appear in several
     * relations.
     */
    private static class TypeTracker {
        Map<String, List<RELMResultAnalysisElement>> mapOfResources = new HashMap<String, List<RELMResultAnalysisElement>>();

        TypeTracker() {
        }

        Set<String> keySet() {
            return mapOfResources.keySet();
        }

        boolean containsKey(String key) {
            return mapOfResources.containsKey(key);
        }

        /**
         * Add a uri and resource to the list of elements to track.
         * 
         * @param uri
         * @param resource
         */
        void addResource(String uri, RELMResultAnalysisElement resource) {
            // Adding a URI that is already tracked appends to its list rather than replacing it.
            if (containsKey(uri)) {
                mapOfResources.get(uri).add(resource);
            } else {
                List<RELMResultAnalysisElement> listOfResources = new ArrayList<RELMResultAnalysisElement>();
                listOfResources.add(resource);
                mapOfResources.put(uri, listOfResources);
            }
        }

        /**
         * Add a type uri to the map of objects.
         * 
         * @param uri
         * @param typeUri
         */
        void addTypeToResources(String uri, String typeUri) {
            // Type rows for URIs that are not tracked are ignored.
            if (mapOfResources.containsKey(uri)) {
                List<RELMResultAnalysisElement> listOfResources = mapOfResources.get(uri);
                for (RELMResultAnalysisElement resource : listOfResources) {
                    resource.addType(typeUri);
                }
            } // they are not in our elements
        }

    }

    @Override
    public void init(Map<String, ?> params) throws AnalysisServicesException {
        Object httpRequest = params.get("HTTP_REQUEST");
        if (httpRequest instanceof HttpRequest) {
            this.jfsClient = JfsBasicClient.create((HttpRequest) httpRequest);
        }
        // The value must be a java.net.URI, or the cast below fails. The cache keeps the jfsClient
        // as it is at this point.
        Object contextConfigVersionUri = params.get("http://jazz.net/xmlns/rh/impacAnalysis/1.0/contextConfigVersionUri");
        if (contextConfigVersionUri != null) {
            threadLocal.set(new ConfigurationCache(jfsClient, (URI) contextConfigVersionUri));
        } else {
            // The context is cleared so that a reused thread does not keep the context of an
            // earlier call.
            threadLocal.remove();
        }
    }

    @Override
    public List<Map<String, String>> getAllViewModels(String projectArea) throws AnalysisServicesException {
        return new ArrayList<Map<String, String>>(0);
    }

    @Override
    public Collection<ITypeTreeResult> computeTypeTree(Set<String> artifactSet, ICommonFilters filter) {

        // Input is split into blocks of 200 URIs, and one type tree query runs per block. For
        // example, 450 URIs give blocks of 200, 200 and 50. Empty input still yields one empty
        // block and one query.
        List<ITypeTreeResult> result = new LinkedList<ITypeTreeResult>();

        // start by chunking up the input set in blocks of 200 uris
        List<Set<String>> artifactSubsets = new LinkedList<Set<String>>();
        // create blocks

        // start with one block only
        Set<String> currentSubset = new HashSet<String>(Math.min(200, artifactSet.size()));
        artifactSubsets.add(currentSubset);

        for (String uri : artifactSet) {

            // check if current block full, if so continue with next block
            if (currentSubset.size() >= 200) {

                // create new block
                currentSubset = new HashSet<String>(Math.min(200, artifactSet.size() - artifactSubsets.size() * 200));
                artifactSubsets.add(currentSubset);
            }

            // add current URI to block
            currentSubset.add(uri);
        }

        // iterate over all created blocks and assemble all query results.
        for (Set<String> set : artifactSubsets) {
            addToTypeTreeResult(result, set, filter);
        }

        return result;

    }

    /**
     * Compute and add query results.
     * 
     * @param result
     *            list of all results so far
     * @param artifactSet
     *            current set of artifacts
     * @param filter
     *            filter to be applied to the query.
     */
    private void addToTypeTreeResult(List<ITypeTreeResult> result, Set<String> artifactSet, ICommonFilters filter) {
        ResultSet resultSet = helper.computeTypeTree(jfsClient, artifactSet, filter);
        LOG.trace("addToTypeTreeResult results....");
        while (resultSet.hasNext()) {
            QuerySolution solution = resultSet.next();
            LOG.trace(solution.toString());
            result.add(new TypeAndDomainSolution(solution, helper));
        }
    }

}
