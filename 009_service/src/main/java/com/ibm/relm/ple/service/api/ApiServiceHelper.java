package com.ibm.relm.ple.service.api;

import com.hp.hpl.jena.datatypes.xsd.impl.XMLLiteralType;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.ple.service.helper.PdUtil;
import com.ibm.relm.ple.service.helper.search.ProductSearchHelper;
import com.ibm.relm.ple.service.rtc.variability.Condition;
import com.ibm.relm.ple.service.rtc.variability.ConditionFactory;
import com.ibm.relm.ple.service.rtc.variability.ConfigurationVariables;
import com.ibm.relm.productdefapi.ConfigurationVersionResource;
import com.ibm.relm.productdefapi.ItemVersionResource;
import com.ibm.relm.productdefapi.OptionalPartContext;
import com.ibm.relm.productdefapi.PdTreeNode;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionApiFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.ResourceScope;
import com.ibm.relm.productdefapi.SparqlTerm;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.XmlLiteral;
import com.ibm.relm.productdefapi.internal.AbstractVersionedResource;
import com.ibm.relm.productdefapi.internal.ProductDefinitionProperties;
import com.ibm.relm.productdefapi.internal.ProjectAreasBinding;
import com.ibm.relm.productdefapi.internal.ProjectAreasBinding.ProjectArea;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.xml.binding.BindingFactory;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.sparql.IJfsSparqlService;
import com.ibm.xtools.rmps.frontservice.common.sparql.ISparqlQuery;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * This is a helper class for working with the pdm api
 *
 */
public class ApiServiceHelper {
	
	/**
	 * The REST service client API to use to access product definition
	 * resources. This is supplied when this
	 * helper is created.
	 */
	private ProductDefinitionApi api;
	
	/**
	 * Constructor specifying our API instance to use for our queries.
	 * @param api
	 */
	public ApiServiceHelper(ProductDefinitionApi api) {
		this.api = api;
	}
	
	/**
	 * Returns a Map of the project areas that are available to the current Jazz user,
	 * read from the configured project areas service.
	 * @param httpClient
	 * @param getArchived
	 * @return
	 * @throws Exception
	 */
	public Map<Uri, ProjectArea> getProjectAreas(HttpClient httpClient, boolean getArchived) throws Exception {
		String projectAreasServiceUrl = RELMConfig.getInstance().getProjectAreasServiceUrl();
		HttpGet get = new HttpGet(projectAreasServiceUrl);
    	HttpContext context = ThreadContext.get();
    	HttpResponse getResponse = httpClient.execute(get, context);
    	ProjectAreasBinding projectAreasBinding;
    	try {
    	// Any status other than 200, including other 2xx codes, throws an Exception with no
    	// message before the body is read.
    	if (getResponse.getStatusLine().getStatusCode() != 200) {
    		throw new Exception();
    	}
    	projectAreasBinding = (ProjectAreasBinding)new BindingFactory().createBinding(ProjectAreasBinding.class, getResponse.getEntity().getContent());
    	} finally {
    		EntityUtils.consume(getResponse.getEntity());
    	}
		
		Map<Uri, ProjectArea> projectAreas = new HashMap<Uri, ProjectArea>();
		
		for (ProjectArea projectArea : projectAreasBinding.projectAreas()) {
			// Entries are keyed by the area URL. If two entries share a URL, the later one
			// replaces the earlier.
			projectAreas.put(new Uri(projectArea.getUrl()), projectArea);
		}
		
		return projectAreas;
	}
	
	/**
	 * Construct an RDF model with the results of project area data retrieved for an
	 * api service request.
	 * 
	 * @param projectAreas
	 * @param archivedIncluded
	 * @return
	 */
	public Model createModelForProjectAreaResults(Map<Uri, ProjectArea> projectAreas, boolean archivedIncluded) throws ProductDefinitionException {
		// create a model for the search results.
		Model resultModel = ModelFactory.createDefaultModel();
		
		// Add our namespace prefixes to the model so that we have a consistent output namespace
		// representation for all of our return data.
		Map<String, String> namespacesMap = ProductDefinitionProperties.getNamespacesMap();
		resultModel.setNsPrefix("dcterms", namespacesMap.get("dcterms"));
		resultModel.setNsPrefix("pd_ext", namespacesMap.get("pd_ext"));
		
		for (Map.Entry<Uri, ProjectArea> entry : projectAreas.entrySet()) {
			Uri uri = entry.getKey();
			ProjectArea value = entry.getValue();
			
			// Each project area becomes a blank node with no URI of its own.
			Resource singleResultResource = resultModel.createResource();
			addXmlLiteralProperty(singleResultResource, ApiRdfConstants.PROPERTY_NAME.asProperty(), value.getName());
			addPlainLiteralProperty(singleResultResource, ApiRdfConstants.PROPERTY_PROJECT_ID.asProperty(), uri.getResourceName());
			if (archivedIncluded) {
				// parseBoolean returns false for null and for any text other than true in any
				// letter case, so a missing flag reads as not archived.
				addLiteralProperty(singleResultResource, ApiRdfConstants.PROPERTY_PROJECT_ARCHIVED.asProperty(), Boolean.parseBoolean(value.getArchived()));
			}
		}
		return resultModel;
	}
	
	
	/**
	 * Queries the service for product configurations containing the specified string in their names.
	 * @param httpClient
	 * @param configurationName
	 * @return
	 * @throws ProductDefinitionException
	 */
	public Map<Uri, Float> searchConfigurationVersions(HttpClient httpClient, String configurationName) throws ProductDefinitionException {
		ResourceCache cache = new ResourceCache();
		String configurationQueryString = ProductSearchHelper.generateSearchQueryString(-1, configurationName);
		// A new cache is made for each call, so nothing is reused between searches.
		return api.search(httpClient, ResourceScope.CONFIGURATION_VERSIONS, configurationQueryString, false, cache);
	}

	/**
	 * Generate an RDF model for configuration search results.
	 * @param httpClient
	 * @param configurationUris
	 * @param specificVersion
	 * @return
	 * @throws ProductDefinitionException
	 */
	public Model createModelForSearchConfigurationResults(HttpClient httpClient, Map<Uri, Float> configurationUris, String specificVersion) throws ProductDefinitionException {
		// create a model for the search results.
		Model resultModel = ModelFactory.createDefaultModel();
		
		// Add our namespace prefixes to the model so that we have a consistent output namespace
		// representation for all of our return data.
		Map<String, String> namespacesMap = ProductDefinitionProperties.getNamespacesMap();
		resultModel.setNsPrefix("dcterms", namespacesMap.get("dcterms"));
		resultModel.setNsPrefix("pd", namespacesMap.get("pd"));
		resultModel.setNsPrefix("oslc_config", namespacesMap.get("oslc_config"));

		
		// Only the keys are read here; the Float values from the search play no part.
		for (Map.Entry<Uri, Float> entry : configurationUris.entrySet()) {
			Uri configurationUri = entry.getKey();
			
			// we only care about lookups for matched configuration uris
			ConfigurationVersionResource configurationResource = api.getResource(httpClient, configurationUri, ConfigurationVersionResource.class);
				
			// The resource is fetched before the version test, so every matched URI costs one
			// lookup even when it is then skipped. A null or empty specificVersion filters
			// nothing; otherwise the version id must equal it exactly.
			if (specificVersion != null && !specificVersion.equals("")) {
				String configurationVersionId = configurationResource.getVersionId();
				if (configurationVersionId == null || configurationVersionId.equals("") || !configurationVersionId.equals(specificVersion)) {
					continue;
				}
			}
			
			Resource singleResultResource = resultModel.createResource();
	
			addXmlLiteralProperty(singleResultResource, ApiRdfConstants.PROPERTY_NAME.asProperty(), configurationResource.getTitleString());
			addResourceProperty(singleResultResource, ApiRdfConstants.PROPERTY_CONFIGURATION.asProperty(), configurationUri);
			addPlainLiteralProperty(singleResultResource, ApiRdfConstants.PROPERTY_CONFIGURATION_VERSION_ID.asProperty(), configurationResource.getVersionId());
		}
		return resultModel;
	}
	
	/**
	 * Creating an RDF model for displaying the tree of resources for a query. This is
	 * basically just copying the nodes of the tree within the PDM tree resource into
	 * an RDF model. 
	 * @param httpClient
	 * @param configurationUri
	 * @return
	 * @throws ProductDefinitionException
	 */
	public Model createTreeModelForConfiguration(HttpClient httpClient, String configurationUri, boolean applyVariability) throws ProductDefinitionException {
		// We grab the namespaces from the configuration root for use in creating the return model.
		ResourceCache cache = new ResourceCache();
		Model treeModel = ModelFactory.createDefaultModel();
		
		OptionalPartContext configurationResourceContext = new OptionalPartContext(new Uri(configurationUri));
			
		PdTreeNode treeNode = api.getTree(httpClient, configurationResourceContext, Integer.MAX_VALUE, Uri.EMPTY_SET, cache);
		
		// The root member is cast to a configuration, so the given URI must lead to one. Its
		// prefix map is set on the model before any nodes are added.
		treeModel.setNsPrefixes(getNsPrefixesFromConfigurationResource((ConfigurationVersionResource)treeNode.getMember()));
		
		populateModelWithTreeNodes(treeModel, treeNode, cache, applyVariability);
		return treeModel;
	}
	
	/********************************
	 * PRIVATE PROPERTY FORMAT HELPER METHODS
	 ********************************/
	
	private void addLiteralProperty(Resource resource, Property property, Object value) {
		resource.addLiteral(property, value);
	}
	
	private void addXmlLiteralProperty(Resource resource, Property property, String stringLiteral) {
		Literal xmlLiteral = ResourceFactory.createTypedLiteral(stringLiteral, XMLLiteralType.theXMLLiteralType);
		resource.addLiteral(property, xmlLiteral);
	}
	
	private void addPlainLiteralProperty(Resource resource, Property property, String stringLiteral) {
		Literal plainLiteral = ResourceFactory.createPlainLiteral(stringLiteral);
		resource.addLiteral(property, plainLiteral);
	}
	
	private void addResourceProperty(Resource resource, Property property, Uri objectUri) {
		Resource objectResource = ResourceFactory.createResource(objectUri.toString());
		resource.addProperty(property, objectResource);
	}
	
	/********************************
	 * PRIVATE MODEL HELPER METHODS
	 ********************************/
	private Map<String, String> getNsPrefixesFromConfigurationResource(ConfigurationVersionResource configurationVersionResource) throws ProductDefinitionException {
		Model configModel = configurationVersionResource.getPublicModel();
		return configModel.getNsPrefixMap();
	}
	
	private void populateModelWithTreeNodes(Model treeModel, PdTreeNode treeNode, ResourceCache cache, boolean applyVariability) throws ProductDefinitionException {
		// get the public model data for the tree build
		boolean isStream = false;
		
		// The node's own public model is added before any pruning, so a stream node itself is
		// never pruned.
		AbstractVersionedResource resourceVersion = treeNode.getMember();
		if (resourceVersion instanceof ConfigurationVersionResource) {
			ConfigurationVersionResource configVersion = (ConfigurationVersionResource)resourceVersion;
			treeModel.add(configVersion.getPublicModel());
		} else {
			// Any member that is not a configuration is cast as an item, so another type would
			// throw ClassCastException.
			ItemVersionResource itemVersion = (ItemVersionResource)resourceVersion;
			treeModel.add(itemVersion.getPublicModel());
			isStream = PdUtil.isRtcStream(itemVersion);
		}
			
		// if this is a stream, we're going to apply variability logic
		// to the tree to exclude any excluded components.  We do this
		// for all nodes in the tree.
		if (applyVariability && isStream) {
			// get a set of variability parameters for use in generating
			// a list of included resources for this stream's children.
			ConfigurationVariables variabilityParams = ConfigurationVariables.forAllChildren(treeNode);
			
			// Once a stream is found, its children switch to the pruning walk for good. Every node
			// below uses the variables built from this stream, including any nested stream.
			for (PdTreeNode child : treeNode.getChildren()) {
				populateModelWithTreeNodesPruneExcludedComponents(treeModel, child, cache, variabilityParams);
			}
			return;
		}
			
		for (PdTreeNode child : treeNode.getChildren()) {
			populateModelWithTreeNodes(treeModel, child, cache, applyVariability);
		}
		
	}
	
	/**
	 * Configuration nodes are always kept, and their children are still checked. Only an item that
	 * is a component can be dropped. When it is, the return comes before the child loop, so its
	 * whole subtree is left out.
	 */
	private void populateModelWithTreeNodesPruneExcludedComponents(Model treeModel, PdTreeNode treeNode, ResourceCache cache, ConfigurationVariables variabilityParams) throws ProductDefinitionException {
		// At this point, we want to throw away the node and the entire
		// sub-tree for an excluded resource.  No further polling to be
		// done for the sub-tree.
			
		// get the public model data for the tree build
		AbstractVersionedResource resourceVersion = treeNode.getMember();
		if (resourceVersion instanceof ConfigurationVersionResource) {
			ConfigurationVersionResource configVersion = (ConfigurationVersionResource)resourceVersion;
			treeModel.add(configVersion.getPublicModel());
		} else {
			// it's an item, so we're going to knock off excluded component (or not) and keep going.
			boolean pruneNode = false;
			
			ItemVersionResource itemVersion = (ItemVersionResource)resourceVersion;
			boolean isComponent = PdUtil.isRtcComponent(itemVersion);
			if (isComponent) {
				boolean isExcluded = isComponentExcluded(itemVersion, variabilityParams);
				if (isExcluded) {
					pruneNode = true;
				}
			}
				
			if (pruneNode) {
				return;
			}
				
			// Otherwise, let's add nodes for this item version.
			treeModel.add(itemVersion.getPublicModel());
		}
			
		// iterate over the children if not pruned
		for (PdTreeNode child : treeNode.getChildren()) {
			populateModelWithTreeNodesPruneExcludedComponents(treeModel, child, cache, variabilityParams);
		}
	}
	
	/**
	 * Evaluates the variability conditional expression for this component reference and the
	 * supplied variability parameters, and returns whether the component is excluded.
	 */
	private boolean isComponentExcluded(ItemVersionResource itemVersion, ConfigurationVariables variabilityParams) {
		ConditionFactory expressionFactory = ConditionFactory.forDefaultConditionPredicate();
		// A new factory is made for every call. The component counts as excluded when its
		// condition does not hold for the given variables.
		Condition expression = expressionFactory.conditionFromItemVersion(itemVersion);
		boolean matchesExpression = variabilityParams.testCondition(expression);
		return !matchesExpression;
	}
	
	private Set<Uri> getProductConfigurationsWithName(HttpRequest request, String configName) throws ProductDefinitionException {
		// This uses the factory's API and the shared client, not the api field or the request. The
		// title must match exactly as an XML literal.
		ProductDefinitionApi api = ProductDefinitionApiFactory.getProductDefinitionApi();
		JazzHttpClient httpClient = RELMConfig.sharedHttpClient();
		
		XmlLiteral literalName = new XmlLiteral(configName, true);
		Map<SparqlTerm, SparqlTerm> predicateObjectMatches = New.hashMap(RdfConstants.DCTERMS_TITLE, literalName);
		return api.queryVersionedResources(
				httpClient, predicateObjectMatches, ResourceScope.CONFIGURATION_VERSIONS);
	}
	
	private Set<Uri> getProductConfigurationsWithName(HttpRequest request, String configurationName, int maxResults) {
		// This is left empty because the where clause writes out full IRIs instead of prefixed
		// names.
		Map<String, String> prefixes = new HashMap<>();
		List<String> parameters = new ArrayList<String>();
		parameters.add("?subject");
		// The title sits inside a double-quoted literal typed as XMLLiteral, so only titles stored
		// with that exact datatype and text match. The name is escaped so that a quote or line
		// break in it cannot end the literal early.
		String whereClause = new StringBuilder()
		.append("?subject <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://jazz.net/ns/pd#ConfigurationVersion> . \n")
		.append("?subject <http://purl.org/dc/terms/title> \"")
		.append(escapeSparqlString(configurationName))
		.append("\"^^<http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral> . \n")
		.toString();
		
		IBasicJfsClient jfsClient = JfsBasicClient.create(request);
				
		IJfsSparqlService sparqlService = jfsClient.getJfsSparqlService();
		ISparqlQuery query = sparqlService.createSparqlQuery(prefixes, parameters, whereClause, null, maxResults, true, null);
		List<Map<String, String>> resultSet = sparqlService.executeSelectSparqlQuerySyncAsString(query);
		
		Set<Uri> configUris = New.hashSet();
		
		for (Map<String, String> result : resultSet) {
			
			String configUri = result.get("subject");
			// Rows with no subject binding, or an empty one, are skipped. Repeated subjects
			// collapse into one entry in the set.
			if (configUri != null && !configUri.equals("")) {
				configUris.add(new Uri(configUri));
			}
		}
		return configUris;		
	}
	
	// Escapes a value for use inside a double-quoted SPARQL string literal.
	private static String escapeSparqlString(String value) {
		// Backslashes must be doubled first. If that ran after the quote step, it would double the
		// backslash just added, turning a"b into a\\"b instead of a\"b. A null value becomes the
		// four letters null rather than failing.
		return String.valueOf(value)
				.replace("\\", "\\\\")
				.replace("\"", "\\\"")
				.replace("\n", "\\n")
				.replace("\r", "\\r");
	}

}
