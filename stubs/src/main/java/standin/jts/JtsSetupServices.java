// Stand-in for the team server's administration and setup services: contributor (user) administration, whose licence
// changes are refused (the team server holds no licence keys, so it grants none), the user registry's description and
// the contributor synchronisation with it, the web UI's initialization data (the current contributor), the
// registration of an application (its OAuth consumer), process templates, project-area creation and role assignment.
package standin.jts;

import com.ibm.team.jfs.app.ConfigUtil;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class JtsSetupServices implements JtsServlet.Handler {

	public static final String ADMIN_SERVICE = "com.ibm.team.repository.service.internal.IAdminRestService"; //$NON-NLS-1$
	public static final String WEB_UI_INITIALIZER_SERVICE = "com.ibm.team.repository.service.internal.webuiInitializer.IWebUIInitializerRestService"; //$NON-NLS-1$
	public static final String REGISTRATION_SERVICE = "com.ibm.team.repository.service.internal.setup.IRegistrationHandlerService"; //$NON-NLS-1$
	public static final String SYNCHRONIZER_SERVICE = "com.ibm.team.repository.service.compatibility.contributor.internal.IContributorSynchronizerRestService"; //$NON-NLS-1$
	/** The application settings that hold its OAuth consumer (used when a registration request names none). */
	static final String CONSUMER_KEY_SETTING = "com.ibm.relm.consumerKey"; //$NON-NLS-1$
	static final String CONSUMER_SECRET_SETTING = "com.ibm.relm.consumerSecret"; //$NON-NLS-1$
	private static final String ADMINS = "JazzAdmins"; //$NON-NLS-1$
	private static final String PROJECT_ADMINS = "JazzProjectAdmins"; //$NON-NLS-1$

	private final JtsServlet jts;
	/** User id -> item id and state id of the contributor. */
	private final Map<String, String[]> contributors = new ConcurrentHashMap<String, String[]>();
	/** Template id -> the imported template document. */
	private final Map<String, byte[]> templates = new ConcurrentSkipListMap<String, byte[]>();

	private JtsSetupServices(JtsServlet jts) {
		this.jts = jts;
	}

	/** Adds the services to the stand-in team server (below "service/" and "process/"). */
	static void addTo(JtsServlet jts) {
		JtsSetupServices services = new JtsSetupServices(jts);
		jts.addHandler("service", services); //$NON-NLS-1$
		jts.addHandler("process", services); //$NON-NLS-1$
	}

	@Override
	public void handle(String path, String userId, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String method = request.getMethod();
		String[] segments = path.split("/"); //$NON-NLS-1$
		String service = segments.length > 1 && "service".equals(segments[0]) ? segments[1] : ""; //$NON-NLS-1$ //$NON-NLS-2$
		String operation = segments.length > 2 ? segments[2] : ""; //$NON-NLS-1$
		if (WEB_UI_INITIALIZER_SERVICE.equals(service) && "initializationData".equals(operation) && "GET".equals(method)) { //$NON-NLS-1$ //$NON-NLS-2$
			initializationData(userId, response);
		} else if (ADMIN_SERVICE.equals(service) && "userRegistryInfo".equals(operation) && "GET".equals(method)) { //$NON-NLS-1$ //$NON-NLS-2$
			JtsServlet.writeText(response, "application/xml", //$NON-NLS-1$
				"<userRegistryInfo>\n <type>data file</type>\n <writable>true</writable>\n</userRegistryInfo>\n"); //$NON-NLS-1$
		} else if (ADMIN_SERVICE.equals(service) && "contributor".equals(operation) && "POST".equals(method)) { //$NON-NLS-1$ //$NON-NLS-2$
			saveContributor(userId, request, response);
		} else if (REGISTRATION_SERVICE.equals(service) && "POST".equals(method)) { //$NON-NLS-1$
			register(userId, request, response);
		} else if (SYNCHRONIZER_SERVICE.equals(service) && "synchronize".equals(operation) && "POST".equals(method)) { //$NON-NLS-1$ //$NON-NLS-2$
			synchronize(userId, response);
		} else if (segments.length >= 2 && "process".equals(segments[0]) && "templates".equals(segments[1])) { //$NON-NLS-1$ //$NON-NLS-2$
			templates(segments, userId, request, response);
		} else if (segments.length == 2 && path.equals("process/project-areas") && "POST".equals(method)) { //$NON-NLS-1$ //$NON-NLS-2$
			createProjectArea(userId, request, response);
		} else if (segments.length == 6 && path.startsWith("process/project-areas/") && "members".equals(segments[3]) //$NON-NLS-1$ //$NON-NLS-2$
				&& "role-assignments".equals(segments[5]) && "POST".equals(method)) { //$NON-NLS-1$ //$NON-NLS-2$
			assignRoles(userId, JtsServlet.decode(segments[2]), JtsServlet.decode(segments[4]), request, response);
		} else {
			fail(response, HttpServletResponse.SC_NOT_FOUND, "No service " + method + ' ' + path); //$NON-NLS-1$
		}
	}

	/** Item id and state id of the user's contributor record (made on first use). */
	private String[] contributor(String userId) {
		return contributors.computeIfAbsent(userId, id -> new String[] { '_' + UUID.randomUUID().toString(), UUID.randomUUID().toString() });
	}

	@SuppressWarnings("unchecked")
	private JSONObject contributorJson(JtsDirectory.User user) {
		String[] record = contributor(user.id);
		JSONObject json = new JSONObject();
		json.put("itemId", record[0]); //$NON-NLS-1$
		json.put("stateId", record[1]); //$NON-NLS-1$
		json.put("userId", user.id); //$NON-NLS-1$
		json.put("name", user.name); //$NON-NLS-1$
		json.put("emailAddress", user.email); //$NON-NLS-1$
		JSONArray roles = new JSONArray();
		roles.addAll(user.roles);
		json.put("roles", roles); //$NON-NLS-1$
		json.put("licenses", new JSONArray()); //$NON-NLS-1$
		return json;
	}

	/** The signed-in user as the web UI's current contributor. */
	@SuppressWarnings("unchecked")
	private void initializationData(String userId, HttpServletResponse response) throws IOException {
		JSONObject initializer = new JSONObject();
		initializer.put("currentContributor", contributorJson(jts.getDirectory().user(userId))); //$NON-NLS-1$
		JSONObject value = new JSONObject();
		value.put("com.ibm.team.repository.service.currentContributorInitializer", initializer); //$NON-NLS-1$
		JSONObject returnValue = new JSONObject();
		returnValue.put("value", value); //$NON-NLS-1$
		JSONObject answer = new JSONObject();
		answer.put("returnValue", returnValue); //$NON-NLS-1$
		JSONObject body = new JSONObject();
		body.put("response", answer); //$NON-NLS-1$
		JSONObject envelope = new JSONObject();
		envelope.put("soapenv:Body", body); //$NON-NLS-1$
		JtsServlet.writeText(response, "application/json", envelope.toString()); //$NON-NLS-1$
	}

	/**
	 * Creates a contributor (itemId=new) or changes one (itemId and the stateId read with it). Licences to add are
	 * refused: a new contributor is created without them (the answer names them as refused), a change that adds one is
	 * refused as a whole (403).
	 */
	@SuppressWarnings("unchecked")
	private void saveContributor(String userId, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!hasRole(userId, ADMINS)) {
			fail(response, HttpServletResponse.SC_FORBIDDEN, "Only a member of " + ADMINS + " may change contributors"); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		List<String> licencesToAdd = new ArrayList<String>();
		Set<String> roles = null;
		try {
			if (request.getParameter("jsonLicenses") != null) { //$NON-NLS-1$
				Object add = JSONObject.parse(new StringReader(request.getParameter("jsonLicenses"))).get("add"); //$NON-NLS-1$ //$NON-NLS-2$
				for (Object licence : add instanceof List ? (List<Object>) add : Collections.emptyList()) {
					if (licence != null && !licence.toString().isEmpty()) {
						licencesToAdd.add(licence.toString());
					}
				}
			}
			if (request.getParameter("jsonRoles") != null) { //$NON-NLS-1$
				roles = new LinkedHashSet<String>(JSONArray.parse(new StringReader(request.getParameter("jsonRoles")))); //$NON-NLS-1$
			}
		} catch (IOException | RuntimeException e) {
			fail(response, HttpServletResponse.SC_BAD_REQUEST, "Malformed jsonLicenses or jsonRoles: " + e.getMessage()); //$NON-NLS-1$
			return;
		}
		JtsDirectory directory = jts.getDirectory();
		String itemId = request.getParameter("itemId"); //$NON-NLS-1$
		if ("new".equals(itemId)) { //$NON-NLS-1$
			String newUserId = request.getParameter("userId"); //$NON-NLS-1$
			if (newUserId == null || newUserId.trim().isEmpty()) {
				fail(response, HttpServletResponse.SC_BAD_REQUEST, "A new contributor needs a userId"); //$NON-NLS-1$
				return;
			}
			synchronized (directory) {
				if (directory.user(newUserId) != null) {
					fail(response, HttpServletResponse.SC_CONFLICT, "The user " + newUserId + " exists already"); //$NON-NLS-1$ //$NON-NLS-2$
					return;
				}
				JSONObject saved = contributorJson(directory.saveUser(newUserId, request.getParameter("name"), //$NON-NLS-1$
					request.getParameter("emailAddress"), roles)); //$NON-NLS-1$
				JSONArray refused = new JSONArray();
				refused.addAll(licencesToAdd);
				saved.put("refusedLicenses", refused); //$NON-NLS-1$
				response.setStatus(HttpServletResponse.SC_CREATED);
				response.setHeader("Location", jts.userUri(newUserId)); //$NON-NLS-1$
				JtsServlet.writeText(response, "application/json", saved.toString()); //$NON-NLS-1$
			}
			return;
		}
		String changedUserId = null;
		for (Map.Entry<String, String[]> record : contributors.entrySet()) {
			if (record.getValue()[0].equals(itemId)) {
				changedUserId = record.getKey();
			}
		}
		if (changedUserId == null || directory.user(changedUserId) == null) {
			fail(response, HttpServletResponse.SC_NOT_FOUND, "No contributor " + itemId); //$NON-NLS-1$
			return;
		}
		synchronized (directory) {
			String[] record = contributor(changedUserId);
			String stateId = request.getParameter("stateId"); //$NON-NLS-1$
			if (stateId != null && !stateId.equals(record[1])) {
				fail(response, HttpServletResponse.SC_CONFLICT, "The contributor " + changedUserId + " was changed since it was read"); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			if (!licencesToAdd.isEmpty()) {
				fail(response, HttpServletResponse.SC_FORBIDDEN, "The licence " + String.join(", ", licencesToAdd) //$NON-NLS-1$ //$NON-NLS-2$
					+ " cannot be granted to " + changedUserId + ": the server holds no licence keys"); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			JtsDirectory.User saved = directory.saveUser(changedUserId, request.getParameter("name"), request.getParameter("emailAddress"), roles); //$NON-NLS-1$ //$NON-NLS-2$
			record[1] = UUID.randomUUID().toString();
			JtsServlet.writeText(response, "application/json", contributorJson(saved).toString()); //$NON-NLS-1$
		}
	}

	/**
	 * Registers an application with the team server: its OAuth consumer (key and secret as sent, else the application's
	 * settings), whose two-legged requests then act as the administrator who registers it. finalizeAdminUser=true gives
	 * that administrator the JazzUsers role as well.
	 */
	@SuppressWarnings("unchecked")
	private void register(String userId, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!hasRole(userId, ADMINS)) {
			fail(response, HttpServletResponse.SC_FORBIDDEN, "Only a member of " + ADMINS + " may register applications"); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		JSONObject answer = new JSONObject();
		boolean registration = "true".equals(request.getParameter("finalize")) || request.getParameter("key") != null; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (registration) {
			String key = request.getParameter("key") != null ? request.getParameter("key") : setting(CONSUMER_KEY_SETTING); //$NON-NLS-1$ //$NON-NLS-2$
			String secret = request.getParameter("key") != null ? request.getParameter("secret") : setting(CONSUMER_SECRET_SETTING); //$NON-NLS-1$ //$NON-NLS-2$
			if (key == null || key.isEmpty() || secret == null || secret.isEmpty()) {
				fail(response, HttpServletResponse.SC_BAD_REQUEST, "The application's consumer key and secret are not known"); //$NON-NLS-1$
				return;
			}
			jts.getDirectory().registerConsumer(key, secret, userId);
			answer.put("consumerKey", key); //$NON-NLS-1$
			answer.put("functionalUser", userId); //$NON-NLS-1$
		}
		if ("true".equals(request.getParameter("finalizeAdminUser"))) { //$NON-NLS-1$ //$NON-NLS-2$
			JtsDirectory.User admin = jts.getDirectory().user(userId);
			Set<String> roles = new LinkedHashSet<String>(admin.roles);
			roles.add("JazzUsers"); //$NON-NLS-1$
			answer.put("adminUser", contributorJson(jts.getDirectory().saveUser(userId, null, null, roles))); //$NON-NLS-1$
		} else if (!registration) {
			fail(response, HttpServletResponse.SC_BAD_REQUEST, "Nothing to do: name finalize=true, finalizeAdminUser=true or a key and secret"); //$NON-NLS-1$
			return;
		}
		JtsServlet.writeText(response, "application/json", answer.toString()); //$NON-NLS-1$
	}

	private static String setting(String name) {
		return ConfigUtil.getConfigurationPropertiesService().getString(name);
	}

	/** Reads the user registry again and answers the users it added and changed. */
	@SuppressWarnings("unchecked")
	private void synchronize(String userId, HttpServletResponse response) throws IOException {
		if (!hasRole(userId, ADMINS)) {
			fail(response, HttpServletResponse.SC_FORBIDDEN, "Only a member of " + ADMINS + " may synchronize contributors"); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		List<List<String>> changes = jts.getDirectory().synchronizeUsers();
		JSONObject answer = new JSONObject();
		JSONArray added = new JSONArray();
		added.addAll(changes.get(0));
		JSONArray updated = new JSONArray();
		updated.addAll(changes.get(1));
		answer.put("added", added); //$NON-NLS-1$
		answer.put("updated", updated); //$NON-NLS-1$
		JtsServlet.writeText(response, "application/json", answer.toString()); //$NON-NLS-1$
	}

	/** process/templates (list, or import with ?overwrite=true to replace) and process/templates/<id> (the document). */
	private void templates(String[] segments, String userId, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String method = request.getMethod();
		if (segments.length == 3 && "GET".equals(method)) { //$NON-NLS-1$
			byte[] template = templates.get(JtsServlet.decode(segments[2]));
			if (template == null) {
				fail(response, HttpServletResponse.SC_NOT_FOUND, "No process template " + JtsServlet.decode(segments[2])); //$NON-NLS-1$
				return;
			}
			response.setContentType("application/xml"); //$NON-NLS-1$
			response.getOutputStream().write(template);
			return;
		}
		if (segments.length != 2) {
			fail(response, HttpServletResponse.SC_NOT_FOUND, "No such process template resource"); //$NON-NLS-1$
			return;
		}
		if ("GET".equals(method)) { //$NON-NLS-1$
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jp06:process-templates xmlns:jp06=\"") //$NON-NLS-1$
				.append(JtsServlet.PROCESS_06).append("\">\n"); //$NON-NLS-1$
			for (Map.Entry<String, byte[]> template : templates.entrySet()) {
				xml.append(" <jp06:process-template jp06:id=\"").append(JtsServlet.escape(template.getKey())).append("\" jp06:name=\"") //$NON-NLS-1$ //$NON-NLS-2$
					.append(JtsServlet.escape(attribute(parse(template.getValue()).getDocumentElement(), "name"))).append("\" jp06:url=\"") //$NON-NLS-1$ //$NON-NLS-2$
					.append(JtsServlet.escape(templateUri(template.getKey()))).append("\"/>\n"); //$NON-NLS-1$
			}
			JtsServlet.writeText(response, "application/xml", xml.append("</jp06:process-templates>\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		if (!"POST".equals(method)) { //$NON-NLS-1$
			fail(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, method + " is not allowed here"); //$NON-NLS-1$
			return;
		}
		if (!hasRole(userId, ADMINS) && !hasRole(userId, PROJECT_ADMINS)) {
			fail(response, HttpServletResponse.SC_FORBIDDEN, "Only a member of " + ADMINS + " or " + PROJECT_ADMINS + " may import process templates"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return;
		}
		byte[] body = IOUtils.toByteArray(request.getInputStream());
		Document document = parse(body);
		Element root = document == null ? null : document.getDocumentElement();
		String id = root == null || !"process-template".equals(root.getLocalName()) ? "" : attribute(root, "id"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (id.isEmpty()) {
			fail(response, HttpServletResponse.SC_BAD_REQUEST, "The upload is no process template document with an id"); //$NON-NLS-1$
			return;
		}
		synchronized (templates) {
			if (templates.containsKey(id) && !"true".equals(request.getParameter("overwrite"))) { //$NON-NLS-1$ //$NON-NLS-2$
				fail(response, HttpServletResponse.SC_CONFLICT, "The process template " + id + " exists already"); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			templates.put(id, body);
		}
		response.setStatus(HttpServletResponse.SC_CREATED);
		response.setHeader("Location", templateUri(id)); //$NON-NLS-1$
	}

	private String templateUri(String id) {
		return jts.getBase() + "/process/templates/" + JtsServlet.encode(id); //$NON-NLS-1$
	}

	/** Creates the project area the posted jp06:project-area names from an imported template, with its members. */
	private void createProjectArea(String userId, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!hasRole(userId, ADMINS) && !hasRole(userId, PROJECT_ADMINS)) {
			fail(response, HttpServletResponse.SC_FORBIDDEN, "Only a member of " + ADMINS + " or " + PROJECT_ADMINS + " may create project areas"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return;
		}
		Document document = parse(IOUtils.toByteArray(request.getInputStream()));
		Element root = document == null ? null : document.getDocumentElement();
		if (root == null || !"project-area".equals(root.getLocalName())) { //$NON-NLS-1$
			fail(response, HttpServletResponse.SC_BAD_REQUEST, "The body is no project-area document"); //$NON-NLS-1$
			return;
		}
		String name = attribute(root, "name").trim(); //$NON-NLS-1$
		String templateId = attribute(root, "templateId"); //$NON-NLS-1$
		byte[] template = templates.get(templateId);
		if (name.isEmpty() || template == null) {
			fail(response, HttpServletResponse.SC_BAD_REQUEST, name.isEmpty() ? "The project area has no name" //$NON-NLS-1$
				: "No process template " + templateId + " was imported"); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		List<String> memberIds = new ArrayList<String>(Collections.singletonList(userId));
		NodeList userUrls = root.getElementsByTagNameNS("*", "user-url"); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < userUrls.getLength(); i++) {
			String userUrl = userUrls.item(i).getTextContent().trim();
			String memberId = null;
			for (JtsDirectory.User user : jts.getDirectory().users()) {
				memberId = jts.userUri(user.id).equals(userUrl) ? user.id : memberId;
			}
			if (memberId == null) {
				fail(response, HttpServletResponse.SC_BAD_REQUEST, "No user " + userUrl); //$NON-NLS-1$
				return;
			}
			if (!memberIds.contains(memberId)) {
				memberIds.add(memberId);
			}
		}
		JtsDirectory.ProjectArea area;
		synchronized (templates) {
			for (JtsDirectory.ProjectArea existing : jts.getDirectory().projectAreas()) {
				if (existing.name.equals(name)) {
					fail(response, HttpServletResponse.SC_CONFLICT, "A project area named " + name + " exists already"); //$NON-NLS-1$ //$NON-NLS-2$
					return;
				}
			}
			area = jts.getDirectory().createProjectArea(name, "Created from the process template " //$NON-NLS-1$
				+ attribute(parse(template).getDocumentElement(), "name") + '.', userId, memberIds); //$NON-NLS-1$
		}
		response.setStatus(HttpServletResponse.SC_CREATED);
		response.setHeader("Location", jts.projectAreaUri(area.id)); //$NON-NLS-1$
	}

	/** Gives a member of the project area the process roles the posted role-assignments name (by their role-url). */
	private void assignRoles(String userId, String areaId, String memberId, HttpServletRequest request, HttpServletResponse response) throws IOException {
		JtsDirectory.ProjectArea area = jts.getDirectory().projectArea(areaId);
		if (area == null || !area.members.containsKey(memberId)) {
			fail(response, HttpServletResponse.SC_NOT_FOUND, "No member " + memberId + " of project area " + areaId); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		if (!area.admins.contains(userId) && !hasRole(userId, ADMINS)) {
			fail(response, HttpServletResponse.SC_FORBIDDEN, "Only an admin of the project area may assign roles"); //$NON-NLS-1$
			return;
		}
		Document document = parse(IOUtils.toByteArray(request.getInputStream()));
		NodeList roleUrls = document == null ? null : document.getElementsByTagNameNS("*", "role-url"); //$NON-NLS-1$ //$NON-NLS-2$
		List<String> roles = new ArrayList<String>();
		String rolesUri = jts.projectAreaUri(area.id) + "/roles/"; //$NON-NLS-1$
		for (int i = 0; roleUrls != null && i < roleUrls.getLength(); i++) {
			String roleUrl = roleUrls.item(i).getTextContent().trim();
			String role = roleUrl.startsWith(rolesUri) ? JtsServlet.decode(roleUrl.substring(rolesUri.length())) : null;
			if (role == null || jts.getDirectory().role(role) == null) {
				fail(response, HttpServletResponse.SC_BAD_REQUEST, "No role " + roleUrl + " in project area " + areaId); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			roles.add(role);
		}
		if (roles.isEmpty()) {
			fail(response, HttpServletResponse.SC_BAD_REQUEST, "The body names no role-url"); //$NON-NLS-1$
			return;
		}
		jts.getDirectory().assignRoles(area, memberId, roles);
		JtsServlet.writeText(response, "text/plain", memberId + ": " + area.members.get(memberId)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private boolean hasRole(String userId, String role) {
		JtsDirectory.User user = jts.getDirectory().user(userId);
		return user != null && user.roles.contains(role);
	}

	/** The attribute in the process namespace (jp06:name), else without namespace; "" when absent. */
	private static String attribute(Element element, String localName) {
		if (element.hasAttributeNS(JtsServlet.PROCESS_06, localName)) {
			return element.getAttributeNS(JtsServlet.PROCESS_06, localName);
		}
		for (String name : Arrays.asList("jp06:" + localName, localName)) { //$NON-NLS-1$
			if (element.hasAttribute(name)) {
				return element.getAttribute(name);
			}
		}
		return ""; //$NON-NLS-1$
	}

	/** The XML document (namespace aware, no DTDs), or null when the bytes are none. */
	private static Document parse(byte[] xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (Exception e) {
			return null;
		}
	}

	/** Answers the status with the message as its reason phrase and as the body. */
	@SuppressWarnings("deprecation")
	static void fail(HttpServletResponse response, int status, String message) throws IOException {
		response.setStatus(status, message);
		response.setContentType("text/plain;charset=UTF-8"); //$NON-NLS-1$
		response.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
	}
}
