// Stand-in for the impact analysis engine's front service (the engine is not part of this project): at
// /impactanalysis/<job> it creates the RELM analysis providers and calls them for the signed-in user as the engine does,
// answering JSON; main stores a sample product in a started host and prints what each job answers.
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Example extends RHFrontService {

	public static final String PATH = "impactanalysis"; //$NON-NLS-1$
	/** The storage area of the sample artifacts, registered through the host like the engine's own areas. */
	public static final String SAMPLE_AREA = "impactsample"; //$NON-NLS-1$
	private static final List<String> STORAGE_AREAS = Arrays.asList("impactanalysis", "impactresult", "impactconfig", "impactprofile", SAMPLE_AREA); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	private static final String CONTEXT_PARAMETER = "http://jazz.net/xmlns/rh/impacAnalysis/1.0/contextConfigVersionUri"; //$NON-NLS-1$

	/** Artifacts of another tool about the sample product: resource name -> Turtle ($product names the product). */
	private static final Map<String, String> SAMPLE = new LinkedHashMap<String, String>();
	private static final Map<String, Map<String, String>> STORED = new HashMap<String, Map<String, String>>();

	static {
		String prefixes = "@prefix dcterms: <http://purl.org/dc/terms/> . @prefix rm: <http://open-services.net/ns/rm#> .\n" //$NON-NLS-1$
				+ "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n"; //$NON-NLS-1$
		SAMPLE.put("range", prefixes + "<> a rm:Requirement ; dcterms:title \"Range\" ; dcterms:description \"Drives 300 km on one charge\" ; rm:implementedBy <$product> ."); //$NON-NLS-1$ //$NON-NLS-2$
		SAMPLE.put("vocabulary", prefixes + "rm:Requirement rdfs:label \"Requirement\" . rm:implementedBy rdfs:label \"implemented by\" ."); //$NON-NLS-1$ //$NON-NLS-2$
	}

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

	// ---- the part a user runs against a started host

	/**
	 * Creates the sample product (an "Electric car" with the parts "Engine" and "Battery pack") in the project area
	 * through the application, and stores a requirement on it in the sample storage area, as the user; once per host.
	 *
	 * @return "product" -> URI of the product's configuration version, "range" -> URI of the requirement
	 */
	@SuppressWarnings("unchecked")
	public static synchronized Map<String, String> storeSample(String applicationUrl, String user, String password, String projectArea) throws IOException {
		Map<String, String> stored = STORED.get(applicationUrl);
		if (stored != null) {
			return stored;
		}
		stored = new LinkedHashMap<String, String>();
		BasicCookieStore cookies = new BasicCookieStore();
		try (CloseableHttpClient client = HttpClients.custom().setDefaultCookieStore(cookies).build()) {
			Map<String, Object> host = new ObjectMapper().readValue(send(client, new HttpGet(applicationUrl + '/' + PATH + "/host"), user, password, null), Map.class); //$NON-NLS-1$
			send(client, new HttpGet(applicationUrl + "/ple/dimensions"), user, password, projectArea); //$NON-NLS-1$
			String product = applicationUrl + "/productdef/resource/" + new ObjectMapper().readValue(send(client, form(applicationUrl + "/ple/create_config_version", cookies, //$NON-NLS-1$ //$NON-NLS-2$
					"title", "Electric car", "dimensions", "[]"), user, password, projectArea), Map.class).get("pathSegment"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			for (String part : new String[] { "Engine", "Battery pack" }) { //$NON-NLS-1$ //$NON-NLS-2$
				send(client, form(applicationUrl + "/ple/create_item_version", cookies, "configVersionUri", product, "title", part, "dimensions", "[]"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						user, password, projectArea);
			}
			stored.put("product", product); //$NON-NLS-1$
			Map<String, String> area = (Map<String, String>) ((Map<String, Object>) host.get("storageAreas")).get(SAMPLE_AREA); //$NON-NLS-1$
			for (Map.Entry<String, String> resource : SAMPLE.entrySet()) {
				String turtle = resource.getValue().replace("$product", product); //$NON-NLS-1$
				HttpPost post = new HttpPost(area.get("uri")); //$NON-NLS-1$
				post.setHeader("Name", resource.getKey()); //$NON-NLS-1$
				if (send(client, withTurtle(post, turtle), user, password, null) == null) {
					send(client, withTurtle(new HttpPut(area.get("uri") + '/' + resource.getKey()), turtle), user, password, null); //$NON-NLS-1$
				}
				stored.put(resource.getKey(), area.get("frontsideURL") + '/' + resource.getKey()); //$NON-NLS-1$
			}
		}
		STORED.put(applicationUrl, stored);
		return stored;
	}

	/** A form POST with the session's token against cross-site requests. */
	private static HttpUriRequest form(String url, BasicCookieStore cookies, String... namesAndValues) {
		HttpPost post = new HttpPost(url);
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			form.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		}
		post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
		for (Cookie cookie : cookies.getCookies()) {
			if ("relm-csrf-prevent".equals(cookie.getName())) { //$NON-NLS-1$
				post.setHeader("X-Jazz-CSRF-Prevent", cookie.getValue()); //$NON-NLS-1$
			}
		}
		return post;
	}

	private static HttpUriRequest withTurtle(HttpEntityEnclosingRequestBase request, String turtle) {
		request.setEntity(new StringEntity(turtle, ContentType.create("text/turtle", StandardCharsets.UTF_8))); //$NON-NLS-1$
		return request;
	}

	/** @return the body of the answer, or null for 409 (exists); any other failure throws */
	private static byte[] send(CloseableHttpClient client, HttpUriRequest request, String user, String password, String projectArea) throws IOException {
		request.setHeader("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString((user + ':' + password).getBytes(StandardCharsets.UTF_8))); //$NON-NLS-1$ //$NON-NLS-2$
		if (projectArea != null) {
			request.setHeader("X-jazz-project-id", projectArea); //$NON-NLS-1$
		}
		try (CloseableHttpResponse response = client.execute(request)) {
			byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			if (status == 409) {
				return null;
			}
			if (status >= 400) {
				throw new IOException(request.getRequestLine() + ": " + response.getStatusLine() + ' ' + new String(body, StandardCharsets.UTF_8)); //$NON-NLS-1$
			}
			return body;
		}
	}

	/** Usage: Example [host URL (http://localhost:9443)] [user (admin)] [password (the user)] [project area (relm-sample)] */
	public static void main(String[] args) throws IOException {
		String url = (args.length > 0 ? args[0] : "http://localhost:9443") + "/relm"; //$NON-NLS-1$ //$NON-NLS-2$
		String user = args.length > 1 ? args[1] : "admin"; //$NON-NLS-1$
		String password = args.length > 2 ? args[2] : user;
		Map<String, String> sample = storeSample(url, user, password, args.length > 3 ? args[3] : "relm-sample"); //$NON-NLS-1$
		String product = URLEncoder.encode(sample.get("product"), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		String inContext = "uri=" + product + "&context=" + product; //$NON-NLS-1$ //$NON-NLS-2$
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			for (String job : new String[] { "host", "locate?pattern=electric*", "locate?text=true&pattern=charge", "details?" + inContext, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					"outgoing?" + inContext, "incoming?" + inContext, "typetree?uri=" + product, "elementtypes", "linktypes", "properties?uri=" + product }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				System.out.println("== " + job); //$NON-NLS-1$
				System.out.println(new String(send(client, new HttpGet(url + '/' + PATH + '/' + job), user, password, null), StandardCharsets.UTF_8));
			}
			byte[] image = send(client, new HttpGet(url + '/' + PATH + "/image?icon=" + product), user, password, null); //$NON-NLS-1$
			System.out.println("== image: " + image.length + " bytes"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
