// Stand-in team server (context root /jts): rootservices, discovery, users and whoami, project areas with members
// and roles, role assertion, the check-auth URL and the OAuth authorization page, answered from the JtsDirectory.
// Further parts (storage, query, the administration and setup services) are added as handlers under their own first path
// segment.
package standin.jts;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import standin.lqe.LqeServlet;

public class JtsServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public static final String JFS = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/"; //$NON-NLS-1$
	public static final String PROCESS_06 = "http://jazz.net/xmlns/prod/jazz/process/0.6/"; //$NON-NLS-1$
	public static final String PROCESS_10 = "http://jazz.net/xmlns/prod/jazz/process/1.0/"; //$NON-NLS-1$
	public static final String DISCOVERY = "http://jazz.net/xmlns/prod/jazz/discovery/1.0/"; //$NON-NLS-1$
	public static final String UI = "http://jazz.net/ns/ui#"; //$NON-NLS-1$
	public static final String FOAF = "http://xmlns.com/foaf/0.1/"; //$NON-NLS-1$
	public static final String ROLE_ASSERTING_SERVICE = "service/com.ibm.team.repository.service.internal.IRoleAssertingService"; //$NON-NLS-1$

	/** A part of the server that answers the requests below one first path segment. */
	public interface Handler {
		void handle(String path, String userId, HttpServletRequest request, HttpServletResponse response) throws IOException;
	}

	private static JtsServlet instance;

	private final String base;
	private final JtsDirectory directory;
	/** Title -> context root of the applications the discovery document names. */
	private final Map<String, String> applications;
	private final Map<String, Handler> handlers = new LinkedHashMap<String, Handler>();

	public JtsServlet(String base, JtsDirectory directory, Map<String, String> applications) {
		this.base = base;
		this.directory = directory;
		this.applications = applications;
		instance = this;
		JtsSetupServices.addTo(this);
	}

	/** The running stand-in team server. */
	public static JtsServlet getInstance() {
		return instance;
	}

	public String getBase() {
		return base;
	}

	public JtsDirectory getDirectory() {
		return directory;
	}

	/** Adds a part answering the requests whose path starts with the segment; it is called for signed-in users only. */
	public void addHandler(String firstSegment, Handler handler) {
		handlers.put(firstSegment, handler);
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1); //$NON-NLS-1$
		handle(path, request, response);
	}

	/** Answers a request for the path below the server's context root (also used for the team services an application serves). */
	public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if ("rootservices".equals(path)) { //$NON-NLS-1$
			writeRdf(response, rootServices(request.getRequestURL().toString()));
			return;
		}
		if ("discovery".equals(path)) { //$NON-NLS-1$
			writeRdf(response, discovery());
			return;
		}
		String userId = directory.authenticate(request);
		if ("oauth-authorize".equals(path)) { //$NON-NLS-1$
			authorize(userId, request, response);
			return;
		}
		if (userId == null) {
			response.setHeader("WWW-Authenticate", "Basic realm=\"Jazz\""); //$NON-NLS-1$ //$NON-NLS-2$
			response.setHeader("X-com-ibm-team-repository-web-auth-msg", "authrequired"); //$NON-NLS-1$ //$NON-NLS-2$
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		String[] segments = path.split("/"); //$NON-NLS-1$
		if ("jauth-check-auth".equals(path)) { //$NON-NLS-1$
			writeText(response, "text/plain", userUri(userId)); //$NON-NLS-1$
		} else if ("whoami".equals(path)) { //$NON-NLS-1$
			writeText(response, "text/plain", userUri(userId)); //$NON-NLS-1$
		} else if ("users".equals(segments[0])) { //$NON-NLS-1$
			users(segments.length > 1 ? decode(segments[1]) : null, response);
		} else if (path.startsWith("process/project-areas") && "POST".equals(request.getMethod())) { //$NON-NLS-1$ //$NON-NLS-2$
			handlers.get("process").handle(path, userId, request, response); //$NON-NLS-1$
		} else if (path.startsWith("process/project-areas")) { //$NON-NLS-1$
			projectAreas(segments, request, response);
		} else if (segments.length == 4 && "process-security".equals(segments[0]) && "report".equals(segments[3])) { //$NON-NLS-1$ //$NON-NLS-2$
			actionReports(userId, request.getParameter("context"), request.getParameterValues("action"), response); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (path.equals(ROLE_ASSERTING_SERVICE + "/assertRole")) { //$NON-NLS-1$
			assertRole(userId, request.getParameter("roleName"), response); //$NON-NLS-1$
		} else if (handlers.containsKey(segments[0])) {
			handlers.get(segments[0]).handle(path, userId, request, response);
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	public String userUri(String userId) {
		return base + "/users/" + encode(userId); //$NON-NLS-1$
	}

	public String projectAreaUri(String projectAreaId) {
		return base + "/process/project-areas/" + encode(projectAreaId); //$NON-NLS-1$
	}

	private Model rootServices(String about) {
		Model model = ModelFactory.createDefaultModel();
		model.setNsPrefix("jfs", JFS); //$NON-NLS-1$
		model.setNsPrefix("jp06", PROCESS_06); //$NON-NLS-1$
		model.setNsPrefix("jp", PROCESS_10); //$NON-NLS-1$
		model.setNsPrefix("jd", DISCOVERY); //$NON-NLS-1$
		model.setNsPrefix("ui", UI); //$NON-NLS-1$
		model.setNsPrefix("dcterms", DCTerms.NS); //$NON-NLS-1$
		Resource root = model.createResource(about);
		root.addProperty(DCTerms.title, "Team Server"); //$NON-NLS-1$
		String[][] services = {
			{ JFS, "storage", "/storage" }, { JFS, "bulkOperations", "/bulk" }, { JFS, "query", "/query" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			{ JFS, "currentUser", "/whoami" }, { JFS, "users", "/users" }, { JFS, "history", "/history" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			{ JFS, "indexing", "/indexing" }, { JFS, "search", "/search" }, { JFS, "baselines", "/baselines" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			{ JFS, "changes", "/changes" }, { JFS, "mailer", "/mailer" }, { JFS, "jauthCheckAuthUrl", "/jauth-check-auth" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			{ JFS, "oauthRequestTokenUrl", "/oauth-request-token" }, { JFS, "oauthUserAuthorizationUrl", "/oauth-authorize" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			{ JFS, "oauthAccessTokenUrl", "/oauth-access-token" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ PROCESS_06, "processSecurity", "/process-security" }, { PROCESS_06, "processTemplates", "/process/templates" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			{ PROCESS_06, "projectAreas", "/process/project-areas" }, { PROCESS_10, "manageProjectAreas", "/process/manage" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			{ DISCOVERY, "discovery", "/discovery" }, { DISCOVERY, "friends", "/friends" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			{ DISCOVERY, "viewletServiceRoot", "" }, { DISCOVERY, "viewletWebUIRoot", "" }, { UI, "widgetCatalog", "/widget-catalog" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		for (String[] service : services) {
			root.addProperty(model.createProperty(service[0], service[1]), model.createResource(base + service[2]));
		}
		root.addProperty(model.createProperty(JFS, "oauthDomain"), base); //$NON-NLS-1$
		return model;
	}

	private Model discovery() {
		Model model = ModelFactory.createDefaultModel();
		model.setNsPrefix("jd", DISCOVERY); //$NON-NLS-1$
		model.setNsPrefix("dcterms", DCTerms.NS); //$NON-NLS-1$
		Map<String, String> all = new LinkedHashMap<String, String>();
		all.put("Team Server", base); //$NON-NLS-1$
		all.putAll(applications);
		for (Map.Entry<String, String> application : all.entrySet()) {
			model.createResource(application.getValue() + "/rootservices") //$NON-NLS-1$
				.addProperty(RDF.type, model.createResource(DISCOVERY + "Application")) //$NON-NLS-1$
				.addProperty(DCTerms.title, application.getKey())
				.addProperty(model.createProperty(DISCOVERY, "contextRoot"), model.createResource(application.getValue())) //$NON-NLS-1$
				.addProperty(model.createProperty(DISCOVERY, "rootServices"), model.createResource(application.getValue() + "/rootservices")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		LqeServlet.describe(model);
		return model;
	}

	private void users(String userId, HttpServletResponse response) throws IOException {
		Model model = ModelFactory.createDefaultModel();
		model.setNsPrefix("foaf", FOAF); //$NON-NLS-1$
		model.setNsPrefix("jfs", JFS); //$NON-NLS-1$
		for (JtsDirectory.User user : directory.users()) {
			if (userId == null || userId.equals(user.id)) {
				model.createResource(userUri(user.id))
					.addProperty(RDF.type, model.createResource(FOAF + "Person")) //$NON-NLS-1$
					.addProperty(model.createProperty(FOAF, "nick"), user.id) //$NON-NLS-1$
					.addProperty(model.createProperty(FOAF, "name"), user.name) //$NON-NLS-1$
					.addProperty(model.createProperty(FOAF, "mbox"), model.createResource("mailto:" + user.email)) //$NON-NLS-1$ //$NON-NLS-2$
					.addProperty(model.createProperty(JFS, "archived"), "false"); //$NON-NLS-1$ //$NON-NLS-2$
				if (userId != null) {
					// one user is a resource with a version tag (readers of user resources require it)
					response.setHeader("ETag", "\"" + Integer.toHexString((user.id + '\n' + user.name + '\n' + user.email).hashCode()) + '"'); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		if (userId != null && model.isEmpty()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		writeRdf(response, model);
	}

	/** process/project-areas[/<id>[/members|/roles]] as process XML; the list can be limited by ?hasMember=<user URI>. */
	private void projectAreas(String[] segments, HttpServletRequest request, HttpServletResponse response) throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"); //$NON-NLS-1$
		String namespaces = " xmlns:jp06=\"" + PROCESS_06 + "\" xmlns:jp=\"" + PROCESS_10 + "\""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (segments.length == 2) {
			String member = request.getParameter("hasMember"); //$NON-NLS-1$
			xml.append("<jp06:project-areas").append(namespaces).append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$
			for (JtsDirectory.ProjectArea area : directory.projectAreas()) {
				if (member == null || area.members.keySet().stream().anyMatch(id -> userUri(id).equals(member))) {
					projectArea(xml, area);
				}
			}
			writeText(response, "application/xml", xml.append("</jp06:project-areas>\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		JtsDirectory.ProjectArea area = directory.projectArea(decode(segments[2]));
		String part = segments.length > 3 ? segments[3] : ""; //$NON-NLS-1$
		if (area == null || segments.length > 4) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String areaUri = projectAreaUri(area.id);
		if (part.isEmpty()) {
			projectArea(xml, area);
			xml.insert(xml.indexOf("<jp06:project-area") + "<jp06:project-area".length(), namespaces); //$NON-NLS-1$ //$NON-NLS-2$
		} else if ("members".equals(part)) { //$NON-NLS-1$
			xml.append("<jp06:members").append(namespaces).append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$
			for (Map.Entry<String, List<String>> member : area.members.entrySet()) {
				String memberUri = areaUri + "/members/" + encode(member.getKey()); //$NON-NLS-1$
				xml.append(" <jp06:member>\n"); //$NON-NLS-1$
				element(xml, "  ", "url", memberUri); //$NON-NLS-1$ //$NON-NLS-2$
				element(xml, "  ", "user-url", userUri(member.getKey())); //$NON-NLS-1$ //$NON-NLS-2$
				element(xml, "  ", "role-assignments-url", memberUri + "/role-assignments"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				element(xml, "  ", "role-assignments-editor-url", memberUri + "/role-assignments"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				xml.append("  <jp06:role-assignments>\n"); //$NON-NLS-1$
				for (String role : member.getValue()) {
					xml.append("   <jp06:role-assignment>\n"); //$NON-NLS-1$
					element(xml, "    ", "url", memberUri + "/role-assignments/" + encode(role)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					element(xml, "    ", "role-url", areaUri + "/roles/" + encode(role)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					xml.append("   </jp06:role-assignment>\n"); //$NON-NLS-1$
				}
				xml.append("  </jp06:role-assignments>\n </jp06:member>\n"); //$NON-NLS-1$
			}
			xml.append("</jp06:members>\n"); //$NON-NLS-1$
		} else if ("roles".equals(part)) { //$NON-NLS-1$
			xml.append("<jp06:roles").append(namespaces).append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$
			for (JtsDirectory.Role role : directory.roles()) {
				xml.append(" <jp06:role>\n"); //$NON-NLS-1$
				element(xml, "  ", "url", areaUri + "/roles/" + encode(role.id)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				element(xml, "  ", "id", role.id); //$NON-NLS-1$ //$NON-NLS-2$
				element(xml, "  ", "label", role.label); //$NON-NLS-1$ //$NON-NLS-2$
				element(xml, "  ", "description", role.description); //$NON-NLS-1$ //$NON-NLS-2$
				xml.append(" </jp06:role>\n"); //$NON-NLS-1$
			}
			xml.append("</jp06:roles>\n"); //$NON-NLS-1$
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		writeText(response, "application/xml", xml.toString()); //$NON-NLS-1$
	}

	private void projectArea(StringBuilder xml, JtsDirectory.ProjectArea area) {
		String areaUri = projectAreaUri(area.id);
		xml.append("<jp06:project-area jp06:name=\"").append(escape(area.name)).append("\">\n"); //$NON-NLS-1$ //$NON-NLS-2$
		element(xml, " ", "summary", area.summary); //$NON-NLS-1$ //$NON-NLS-2$
		element(xml, " ", "description", area.summary); //$NON-NLS-1$ //$NON-NLS-2$
		element(xml, " ", "url", areaUri); //$NON-NLS-1$ //$NON-NLS-2$
		element(xml, " ", "members-url", areaUri + "/members"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		element(xml, " ", "admins-url", areaUri + "/admins"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		element(xml, " ", "roles-url", areaUri + "/roles"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		element(xml, " ", "archived", "false"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		xml.append("</jp06:project-area>\n"); //$NON-NLS-1$
	}

	private static void element(StringBuilder xml, String indent, String name, String text) {
		xml.append(indent).append("<jp06:").append(name).append('>').append(escape(text)).append("</jp06:").append(name).append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * The process security report: for each action asked about, whether the user may perform it in the project area
	 * (context): its admins may do everything, members what their process roles allow, others nothing.
	 */
	private void actionReports(String userId, String context, String[] actions, HttpServletResponse response) throws IOException {
		JtsDirectory.ProjectArea area = null;
		for (JtsDirectory.ProjectArea candidate : directory.projectAreas()) {
			if (projectAreaUri(candidate.id).equals(context)) {
				area = candidate;
			}
		}
		if (area == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "No project area " + context); //$NON-NLS-1$
			return;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jp06:action-reports xmlns:jp06=\"" + PROCESS_06 + "\">\n"); //$NON-NLS-1$ //$NON-NLS-2$
		for (String action : actions == null ? new String[0] : actions) {
			boolean allowed = area.admins.contains(userId);
			for (String role : area.members.getOrDefault(userId, java.util.Collections.<String> emptyList())) {
				JtsDirectory.Role processRole = directory.role(role);
				allowed |= processRole != null && (processRole.actions.contains("*") || processRole.actions.contains(action)); //$NON-NLS-1$
			}
			xml.append(" <jp06:action-report>\n"); //$NON-NLS-1$
			element(xml, "  ", "action", action); //$NON-NLS-1$ //$NON-NLS-2$
			element(xml, "  ", "allowed", String.valueOf(allowed)); //$NON-NLS-1$ //$NON-NLS-2$
			xml.append(" </jp06:action-report>\n"); //$NON-NLS-1$
		}
		writeText(response, "application/xml", xml.append("</jp06:action-reports>\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** 200 when the user holds the repository role, else 500 (the team server's answer to a failed assertion). */
	private void assertRole(String userId, String roleName, HttpServletResponse response) throws IOException {
		JtsDirectory.User user = directory.user(userId);
		if (roleName != null && user != null && user.roles.contains(roleName)) {
			writeText(response, "text/plain", roleName); //$NON-NLS-1$
		} else {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "User " + userId + " does not have the role " + roleName); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** Sign-in page of the OAuth dance: after Basic sign-in, sets the token cookie and returns to the callback. */
	private void authorize(String userId, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (userId == null) {
			response.setHeader("WWW-Authenticate", "Basic realm=\"Jazz\""); //$NON-NLS-1$ //$NON-NLS-2$
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		Cookie cookie = new Cookie(JtsDirectory.TOKEN_COOKIE, directory.tokenFor(userId).token);
		cookie.setPath("/"); //$NON-NLS-1$
		cookie.setHttpOnly(true);
		response.addCookie(cookie);
		String callback = request.getParameter("oauth_callback"); //$NON-NLS-1$
		if (callback != null) {
			response.sendRedirect(callback);
		} else {
			writeText(response, "text/plain", "Signed in as " + userId); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static void writeRdf(HttpServletResponse response, Model model) throws IOException {
		response.setContentType("application/rdf+xml;charset=UTF-8"); //$NON-NLS-1$
		try (OutputStream out = response.getOutputStream()) {
			model.write(out, "RDF/XML-ABBREV"); //$NON-NLS-1$
		}
	}

	static void writeText(HttpServletResponse response, String contentType, String text) throws IOException {
		response.setContentType(contentType + ";charset=UTF-8"); //$NON-NLS-1$
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		response.setContentLength(bytes.length);
		try (OutputStream out = response.getOutputStream()) {
			out.write(bytes);
		}
	}

	static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
	}

	static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8"); //$NON-NLS-1$
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
