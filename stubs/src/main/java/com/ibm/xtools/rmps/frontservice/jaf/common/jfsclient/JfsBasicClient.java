// Stand-in for the platform's JFS client of an incoming request: sends JFS requests with HttpClient as the user whose
// OAuth access token RmpsFrontService put into the request's parameters ("accessToken"), and reads users and project areas.
package com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.relm.frontservice.resourcemanager.IJfsResourceManager;
import com.ibm.relm.frontservice.resourcemanager.internal.JfsResourceManager;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthContextUtil;
import com.ibm.team.jfs.app.oauth.OAuthInvalidOrExpiredTokenException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IJfsProjectArea;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IProcessSecurityService;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IUserEntry;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsGetRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.xtools.rmps.frontservice.common.sparql.IJfsSparqlService;
import com.ibm.xtools.rmps.frontservice.jaf.common.BasicRmpsConfig;
import com.ibm.xtools.rmpx.common.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class JfsBasicClient implements IBasicJfsClient {

	private static final String ACCESS_TOKEN_PARAMETER = "accessToken"; //$NON-NLS-1$
	private static final String PROCESS_NAMESPACE = "http://jazz.net/xmlns/prod/jazz/process/0.6/"; //$NON-NLS-1$
	private static final String FOAF_NAME = "http://xmlns.com/foaf/0.1/name"; //$NON-NLS-1$

	private final HttpRequest request;

	private final HttpContext context;

	protected JfsBasicClient(HttpRequest request, HttpContext context) {
		this.request = request;
		this.context = context;
	}

	/** A client acting as the user of the request: its access token, the consumer of the thread's (or else the application's) context. */
	public static JfsBasicClient create(HttpRequest request) {
		BasicHttpContext context = new BasicHttpContext(ThreadContext.get());
		Object accessToken = request.getParams().getParameter(ACCESS_TOKEN_PARAMETER);
		if (accessToken instanceof OAuthAccessToken) {
			OAuthContextUtil.setOAuthAccessToken(context, (OAuthAccessToken) accessToken);
		}
		if (OAuthContextUtil.getOAuthConsumerProperties(context) == null) {
			HttpContext applicationContext = BasicRmpsConfig.createInstance().getApplicationContext();
			OAuthContextUtil.setOAuthConsumerProperties(context, OAuthContextUtil.getOAuthConsumerProperties(applicationContext));
		}
		return new JfsBasicClient(request, context);
	}

	public JfsResponse execute(JfsRequest jfsRequest) throws JfsException {
		HttpResponse response;
		try {
			response = getRmpsConfig().getJazzHttpClient().execute(jfsRequest.getHost(), jfsRequest.getRequest(), context);
		} catch (IOException e) {
			throw new RmpsRuntimeException(e);
		}
		int status = response.getStatusLine().getStatusCode();
		if (status < 400) {
			return new JfsResponse(jfsRequest, response);
		}
		String body = null;
		try {
			body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8"); //$NON-NLS-1$
		} catch (IOException e) {
			// the status alone reports the failure
		}
		String message = jfsRequest + ": " + response.getStatusLine(); //$NON-NLS-1$
		if (status == 401) {
			RmpsRuntimeException unauthorized = new RmpsRuntimeException(status, message, body, response.getAllHeaders());
			unauthorized.initCause(new OAuthInvalidOrExpiredTokenException(message));
			throw unauthorized;
		}
		if (status >= 500) {
			throw new RmpsRuntimeException(status, message, body, response.getAllHeaders());
		}
		throw new JfsException(status, message, body);
	}

	public void releaseResponse(JfsResponse response) {
		if (response != null) {
			EntityUtils.consumeQuietly(response.getEntity());
		}
	}

	public BasicRmpsConfig getRmpsConfig() {
		return BasicRmpsConfig.createInstance();
	}

	/** The whoami service answers the user's URI; the user resource (RDF) gives the name. */
	public IUserEntry getCurrentUserEntry() {
		String userUri = getText(getRmpsConfig().getCurrentUserServiceUrl(), null).trim();
		return getUserEntry(userUri);
	}

	public IUserEntry getUserEntry(String userUri) {
		String userId = StringUtils.getIdFromUri(userUri);
		try {
			userId = URLDecoder.decode(userId, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			throw new RmpsRuntimeException(e);
		}
		String userName = userId;
		JfsResponse response = null;
		try {
			response = execute(new JfsGetRequest(userUri, "application/rdf+xml")); //$NON-NLS-1$
			Model model = ModelFactory.createDefaultModel();
			model.read(response.getResponseBodyAsStream(), userUri, "RDF/XML"); //$NON-NLS-1$
			Statement name = model.getResource(userUri).getProperty(model.createProperty(FOAF_NAME));
			if (name != null) {
				userName = name.getString();
			}
		} catch (JfsException e) {
			throw new RmpsRuntimeException(e);
		} finally {
			releaseResponse(response);
		}
		return new UserEntry(userId, userName, userUri);
	}

	public Map<String, IJfsProjectArea> getJfsProjectAreas() {
		return readProjectAreas(getRmpsConfig().getProjectAreasServiceUrl());
	}

	/** @param memberUri the member whose project areas are listed, or null for all */
	public Map<String, IJfsProjectArea> getJfsProjectAreas(String memberUri) {
		if (memberUri == null) {
			return getJfsProjectAreas();
		}
		try {
			return readProjectAreas(getRmpsConfig().getProjectAreasServiceUrl() + "?hasMember=" + URLEncoder.encode(memberUri, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (UnsupportedEncodingException e) {
			throw new RmpsRuntimeException(e);
		}
	}

	public Map<String, IJfsProjectArea> getJfsProjectAreas(boolean includeArchived) {
		String url = getRmpsConfig().getProjectAreasServiceUrl();
		return readProjectAreas(includeArchived ? url + "?includeArchived=true" : url); //$NON-NLS-1$
	}

	public IJfsProjectArea getJfsProjectArea(String projectId) {
		for (IJfsProjectArea projectArea : getJfsProjectAreas(true).values()) {
			if (projectArea.getProjectId().equals(projectId) || projectArea.getProjectUri().equals(projectId)) {
				return projectArea;
			}
		}
		return null;
	}

	/** Reads the process XML list: jp:project-areas/jp:project-area with @jp:name, jp:url, jp:members-url, jp:roles-url. */
	private Map<String, IJfsProjectArea> readProjectAreas(String url) {
		Map<String, IJfsProjectArea> projectAreas = new LinkedHashMap<String, IJfsProjectArea>();
		JfsResponse response = null;
		try {
			response = execute(new JfsGetRequest(url, "application/xml")); //$NON-NLS-1$
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document document = factory.newDocumentBuilder().parse(response.getResponseBodyAsStream());
			NodeList elements = document.getElementsByTagNameNS(PROCESS_NAMESPACE, "project-area"); //$NON-NLS-1$
			for (int i = 0; i < elements.getLength(); i++) {
				Element element = (Element) elements.item(i);
				String projectUri = childText(element, "url"); //$NON-NLS-1$
				String name = element.getAttributeNS(PROCESS_NAMESPACE, "name"); //$NON-NLS-1$
				projectAreas.put(projectUri, new ProjectArea(name.length() > 0 ? name : childText(element, "name"), projectUri, //$NON-NLS-1$
						childText(element, "members-url"), childText(element, "roles-url"))); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (JfsException e) {
			throw new RmpsRuntimeException(e);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new RmpsRuntimeException("Cannot read the project areas of " + url, e); //$NON-NLS-1$
		} finally {
			releaseResponse(response);
		}
		return projectAreas;
	}

	private static String childText(Element element, String localName) {
		NodeList children = element.getElementsByTagNameNS(PROCESS_NAMESPACE, localName);
		return children.getLength() == 0 ? null : children.item(0).getTextContent().trim();
	}

	private String getText(String url, String accept) {
		JfsResponse response = null;
		try {
			response = execute(new JfsGetRequest(url, accept));
			return response.getResponsBodyAsString("UTF-8"); //$NON-NLS-1$
		} catch (JfsException e) {
			throw new RmpsRuntimeException(e);
		} finally {
			releaseResponse(response);
		}
	}

	public IJfsSparqlService getJfsSparqlService() {
		return new JfsSparqlService(this);
	}

	public IProcessSecurityService getSecurityService() {
		return new ProcessSecurityService(this);
	}

	public IJfsResourceManager getJfsResourceManager() {
		return new JfsResourceManager(this);
	}

	public boolean hasAccessToken() {
		return OAuthContextUtil.getOAuthAccessToken(context) != null;
	}

	public String getRequestAsString() {
		return request == null ? "" : request.getRequestLine().toString(); //$NON-NLS-1$
	}

	public Locale getLocale() {
		return request == null ? Locale.getDefault() : JfsSystemBasicClient.getLocaleOfRequest(request);
	}

	public String getLocalizedString(Class<?> messagesClass, String key) {
		try {
			return ResourceBundle.getBundle(messagesClass.getName(), getLocale(), messagesClass.getClassLoader(),
					ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES)).getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> parseJson(String json) {
		try {
			return new ObjectMapper().readValue(json, LinkedHashMap.class);
		} catch (IOException e) {
			throw new RmpsRuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T getJSONAttribute(Map<?, ?> json, List<String> path) {
		Object value = json;
		for (String key : path) {
			if (!(value instanceof Map<?, ?>)) {
				return null;
			}
			value = ((Map<?, ?>) value).get(key);
		}
		return (T) value;
	}

	private static final class UserEntry implements IUserEntry {
		private final String userId;
		private final String userName;
		private final String userUri;

		UserEntry(String userId, String userName, String userUri) {
			this.userId = userId;
			this.userName = userName;
			this.userUri = userUri;
		}

		public String getUserId() {
			return userId;
		}

		public String getUserName() {
			return userName;
		}

		public String getUserUri() {
			return userUri;
		}
	}

	private static final class ProjectArea implements IJfsProjectArea {
		private final String name;
		private final String projectUri;
		private final String membersUri;
		private final String rolesUri;

		ProjectArea(String name, String projectUri, String membersUri, String rolesUri) {
			this.name = name;
			this.projectUri = projectUri;
			this.membersUri = membersUri;
			this.rolesUri = rolesUri;
		}

		public String getName() {
			return name;
		}

		public String getProjectId() {
			return StringUtils.getIdFromUri(projectUri);
		}

		public String getProjectUri() {
			return projectUri;
		}

		public String getProjectMembersUri() {
			return membersUri;
		}

		public String getProjectRolesUri() {
			return rolesUri;
		}
	}
}
