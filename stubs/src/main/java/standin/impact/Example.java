// Stand-in for the impact analysis engine's front service (the engine is not part of this project): at
// /impactanalysis/<job> it creates the RELM analysis providers and calls them for the signed-in user as the engine does,
// answering JSON.
package standin.impact;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.xtools.impactanalysis.common.ICommonFilters;
import com.ibm.xtools.impactanalysis.common.frontservice.RHFrontService;
import com.ibm.xtools.impactanalysis.common.frontservice.RHStorageAreaManager;
import com.ibm.xtools.impactanalysis.common.utils.HttpUtils;
import com.ibm.xtools.impactanalysis.hostintegration.HostServices;
import com.ibm.xtools.impactanalysis.hostintegration.IHostConfig;
import com.ibm.xtools.impactanalysis.hostintegration.IndexerKind;
import com.ibm.xtools.impactanalysis.impact.engine.internal.definitions.ImpactDefinition;
import com.ibm.xtools.impactanalysis.impact.provider.IInfoElement;
import com.ibm.xtools.impactanalysis.impact.provider.IResultAnalysisElement;
import com.ibm.xtools.impactanalysis.impact.provider.IResultAnalysisElement2;
import com.ibm.xtools.impactanalysis.impact.provider.IResultAnalysisRelation;
import com.ibm.xtools.impactanalysis.impact.provider.IResultAnalysisTool;
import com.ibm.xtools.impactanalysis.impact.provider.ITypeTreeResult;
import com.ibm.xtools.relm.relmanalysisservices.RELMConfigDataServicesProvider;
import com.ibm.xtools.relm.relmanalysisservices.RELMDataServicesProvider;
import com.ibm.xtools.relm.relmanalysisservices.RELMInfoServiceProvider;
import com.ibm.xtools.relm.relmanalysisservices.RELMLocateServiceProvider;
import com.ibm.xtools.relm.relmanalysisservices.internal.RELMCommonDomainConstants;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsGetRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class Example extends RHFrontService {

	public static final String PATH = "impactanalysis"; //$NON-NLS-1$
	/** A storage area for artifacts of another tool (e.g. requirements), registered through the host like the engine's own areas. */
	public static final String SAMPLE_AREA = "impactsample"; //$NON-NLS-1$
	private static final List<String> STORAGE_AREAS = Arrays.asList("impactanalysis", "impactresult", "impactconfig", "impactprofile", SAMPLE_AREA); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	private static final String CONTEXT_PARAMETER = "http://jazz.net/xmlns/rh/impacAnalysis/1.0/contextConfigVersionUri"; //$NON-NLS-1$

	public Example() {
		RHStorageAreaManager.registerPublicStorageArea("Impact Analysis Sample Artifacts", SAMPLE_AREA, true, IndexerKind.rdf); //$NON-NLS-1$
	}

	@Override
	public void doGet(HttpRequest request, HttpResponse response) throws IOException {
		if (OAuthHelper.getAccessTokenFromRequest(request) == null) {
			response.setHeader("WWW-Authenticate", "Basic realm=\"Jazz\""); //$NON-NLS-1$ //$NON-NLS-2$
			setError(response, 401, "The impact analysis needs a signed-in user"); //$NON-NLS-1$
			return;
		}
		Map<String, String[]> parameters = HttpUtils.extractRequestParameters(request);
		Set<String> uris = new LinkedHashSet<String>(Arrays.asList(parameters.getOrDefault("uri", new String[0]))); //$NON-NLS-1$
		Map<String, Object> init = new HashMap<String, Object>();
		init.put("HTTP_REQUEST", request); //$NON-NLS-1$
		init.put("INFO_SERVICE_URL", HostServices.getHostConfig().getFrontSideUrl() + '/' + PATH + "/image"); //$NON-NLS-1$ //$NON-NLS-2$
		String context = HttpUtils.getFirstParameter(parameters, "context"); //$NON-NLS-1$
		if (context != null) {
			init.put(CONTEXT_PARAMETER, URI.create(context));
		}
		Object answer;
		try {
			RELMDataServicesProvider data = new RELMDataServicesProvider();
			RELMConfigDataServicesProvider config = new RELMConfigDataServicesProvider();
			RELMInfoServiceProvider info = new RELMInfoServiceProvider();
			String job = HttpUtils.getLastUriSegment(request);
			switch (job) {
			case "locate": //$NON-NLS-1$
				answer = elements(new RELMLocateServiceProvider().locate(HttpUtils.getFirstParameter(parameters, "pattern"), //$NON-NLS-1$
						Boolean.parseBoolean(HttpUtils.getFirstParameter(parameters, "text")), new HashMap<String, List<String>>())); //$NON-NLS-1$
				break;
			case "details": //$NON-NLS-1$
				data.init(init);
				answer = elements(data.getElementDetails(uris));
				break;
			case "incoming": //$NON-NLS-1$
			case "outgoing": //$NON-NLS-1$
				data.init(init);
				config.init(init);
				Map<String, IResultAnalysisTool> tools = new HashMap<String, IResultAnalysisTool>();
				for (IResultAnalysisTool tool : data.getAllTools(false)) {
					tools.put(tool.getURI(), tool);
				}
				Set<String> linkTypes = new LinkedHashSet<String>(Arrays.asList(parameters.getOrDefault("linkType", new String[0]))); //$NON-NLS-1$
				ICommonFilters filter = config.generateFilter(new ImpactDefinition(linkTypes), tools);
				answer = relations("incoming".equals(job) ? data.getIncomingElements(uris, filter, false) : data.getOutgoingElements(uris, filter, false)); //$NON-NLS-1$
				break;
			case "typetree": //$NON-NLS-1$
				data.init(init);
				answer = typeTree(data.computeTypeTree(uris, null));
				break;
			case "elementtypes": //$NON-NLS-1$
				config.init(init);
				answer = config.getElementTypes(RELMCommonDomainConstants.DOMAIN_URI);
				break;
			case "linktypes": //$NON-NLS-1$
				config.init(init);
				answer = config.getLinksTypes(RELMCommonDomainConstants.DOMAIN_URI);
				break;
			case "properties": //$NON-NLS-1$
				info.init(init);
				answer = info.calculateProperties(new ArrayList<String>(uris), new LinkedHashSet<String>(Arrays.asList(parameters.getOrDefault("property", new String[0])))); //$NON-NLS-1$
				break;
			case "image": //$NON-NLS-1$
				info.init(init);
				IInfoElement image = info.getImage(HttpUtils.getFirstParameter(parameters, "icon")); //$NON-NLS-1$
				response.setEntity(new ByteArrayEntity(image.getImage(), ContentType.create(image.getImageFormat())));
				return;
			case "host": //$NON-NLS-1$
				answer = host(JfsBasicClient.create(request));
				break;
			default:
				setError(response, 404, "No impact analysis job " + job); //$NON-NLS-1$
				return;
			}
		} catch (RuntimeException e) {
			errorHandler(ServiceMethod.GET, request, response, e);
			return;
		}
		response.setEntity(new StringEntity(new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT).writeValueAsString(answer), ContentType.APPLICATION_JSON));
	}

	private static List<Map<String, Object>> elements(Collection<? extends IResultAnalysisElement> elements) {
		List<Map<String, Object>> answer = new ArrayList<Map<String, Object>>();
		for (IResultAnalysisElement element : elements) {
			answer.add(element(element));
		}
		return answer;
	}

	private static Map<String, Object> element(IResultAnalysisElement element) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("uri", element.getURI()); //$NON-NLS-1$
		answer.put("name", element.getName()); //$NON-NLS-1$
		answer.put("tool", element.getTool()); //$NON-NLS-1$
		answer.put("types", ((IResultAnalysisElement2) element).getTypes()); //$NON-NLS-1$
		return answer;
	}

	private static List<Map<String, Object>> relations(List<IResultAnalysisRelation> relations) {
		List<Map<String, Object>> answer = new ArrayList<Map<String, Object>>();
		for (IResultAnalysisRelation relation : relations) {
			Map<String, Object> entry = new LinkedHashMap<String, Object>();
			entry.put("name", relation.getRelationName()); //$NON-NLS-1$
			entry.put("uri", relation.getRelationURI()); //$NON-NLS-1$
			entry.put("source", element(relation.getSource())); //$NON-NLS-1$
			entry.put("target", element(relation.getTarget())); //$NON-NLS-1$
			entry.put("inter", relation.isInter()); //$NON-NLS-1$
			answer.add(entry);
		}
		return answer;
	}

	private static List<Map<String, Object>> typeTree(Collection<ITypeTreeResult> results) {
		List<Map<String, Object>> answer = new ArrayList<Map<String, Object>>();
		for (ITypeTreeResult result : results) {
			Map<String, Object> entry = new LinkedHashMap<String, Object>();
			entry.put("artifact", result.getArtifactUri()); //$NON-NLS-1$
			entry.put("type", result.getTypeUri()); //$NON-NLS-1$
			entry.put("typeLabel", result.getTypeLabel()); //$NON-NLS-1$
			entry.put("domain", result.getDomainUri()); //$NON-NLS-1$
			entry.put("domainLabel", result.getDomainLabel()); //$NON-NLS-1$
			answer.add(entry);
		}
		return answer;
	}

	/** The host's settings, and each storage area with its declaration as the storage holds it (null when it has none). */
	private static Map<String, Object> host(IBasicJfsClient client) {
		IHostConfig config = HostServices.getHostConfig();
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("frontSideUrl", config.getFrontSideUrl()); //$NON-NLS-1$
		answer.put("friendsUrl", config.getFriendsUrl()); //$NON-NLS-1$
		answer.put("storageServiceUrl", config.getStorageServiceUrl()); //$NON-NLS-1$
		answer.put("projectAreasServiceUrl", config.getProjectAreasServiceUrl()); //$NON-NLS-1$
		answer.put("userServiceUrl", config.getUserServiceURL()); //$NON-NLS-1$
		Map<String, Object> areas = new LinkedHashMap<String, Object>();
		for (String name : STORAGE_AREAS) {
			String uri = config.getStorageServiceUrl() + '/' + HostServices.getHostStorageAreaManager().getStorageAreaId(name);
			Map<String, String> declaration = new LinkedHashMap<String, String>();
			declaration.put("uri", uri); //$NON-NLS-1$
			JfsResponse stored = null;
			try {
				stored = client.execute(new JfsGetRequest(uri, null));
				Model model = ModelFactory.createDefaultModel().read(stored.getResponseBodyAsStream(), uri, "RDF/XML"); //$NON-NLS-1$
				for (Statement statement : model.listStatements().toList()) {
					declaration.put(statement.getPredicate().getLocalName(), statement.getObject().toString());
				}
			} catch (JfsException e) {
				declaration = null;
			} finally {
				client.releaseResponse(stored);
			}
			areas.put(name, declaration);
		}
		answer.put("storageAreas", areas); //$NON-NLS-1$
		return answer;
	}
}
