// Stand-in team server's directory: users, process roles, project areas and OAuth consumers read from one data file
// (users and project areas may be added and consumers registered while it runs), the access tokens it issued, and
// sign-in (HTTP Basic, OAuth PLAINTEXT Authorization header, or token cookie).
package standin.jts;

import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public final class JtsDirectory {

	/** Cookie that carries the access token of a user who signed in through the authorization page. */
	public static final String TOKEN_COOKIE = "jazzStandinToken"; //$NON-NLS-1$

	public static final class User {
		public final String id;
		public final String name;
		public final String password;
		public final String email;
		public final Set<String> roles;

		User(String id, String name, String password, String email, Set<String> roles) {
			this.id = id;
			this.name = name;
			this.password = password;
			this.email = email;
			this.roles = roles;
		}
	}

	public static final class Role {
		public final String id;
		public final String label;
		public final String description;
		/** The actions the role allows in every operation; "*" allows all. */
		public final Set<String> actions;

		Role(String id, String label, String description, Set<String> actions) {
			this.id = id;
			this.label = label;
			this.description = description;
			this.actions = actions;
		}
	}

	public static final class ProjectArea {
		public final String id;
		public final String name;
		public final String summary;
		public final Set<String> admins;
		/** User id -> process role ids. */
		public final Map<String, List<String>> members;

		ProjectArea(String id, String name, String summary, Set<String> admins, Map<String, List<String>> members) {
			this.id = id;
			this.name = name;
			this.summary = summary;
			this.admins = admins;
			this.members = members;
		}
	}

	private final Map<String, User> users = new ConcurrentSkipListMap<String, User>();
	private final Map<String, Role> roles = new LinkedHashMap<String, Role>();
	private final Map<String, ProjectArea> projectAreas = new ConcurrentSkipListMap<String, ProjectArea>();
	/** The data file it was read from (the user registry that synchronizeUsers reads again). */
	private String source;
	/** Consumer key -> secret and functional user. */
	private final Map<String, String[]> consumers = new LinkedHashMap<String, String[]>();
	/** Token -> user id and token secret. */
	private final Map<String, String[]> tokens = new ConcurrentHashMap<String, String[]>();
	private final Map<String, OAuthAccessToken> tokenOfUser = new ConcurrentHashMap<String, OAuthAccessToken>();

	/** Reads the data file (a class-path resource, or a file when no such resource exists). */
	public static JtsDirectory load(String resource) throws IOException {
		JtsDirectory directory = new JtsDirectory(read(resource));
		directory.source = resource;
		return directory;
	}

	private static Properties read(String resource) throws IOException {
		Properties data = new Properties();
		InputStream in = JtsDirectory.class.getResourceAsStream(resource);
		if (in == null) {
			in = new java.io.FileInputStream(resource);
		}
		try (InputStream stream = in) {
			data.load(stream);
		}
		return data;
	}

	private JtsDirectory(Properties data) {
		for (String key : new TreeSet<String>(data.stringPropertyNames())) {
			String[] parts = key.split("\\.", 3); //$NON-NLS-1$
			if (parts.length < 3) {
				continue;
			}
			String id = parts[1];
			String prefix = parts[0] + '.' + id + '.';
			if ("user".equals(parts[0]) && !users.containsKey(id)) { //$NON-NLS-1$
				users.put(id, userOf(data, id));
			} else if ("role".equals(parts[0]) && !roles.containsKey(id)) { //$NON-NLS-1$
				roles.put(id, new Role(id, data.getProperty(prefix + "label", id), data.getProperty(prefix + "description", ""), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					list(data.getProperty(prefix + "actions")))); //$NON-NLS-1$
			} else if ("project".equals(parts[0]) && !projectAreas.containsKey(id)) { //$NON-NLS-1$
				Map<String, List<String>> members = new LinkedHashMap<String, List<String>>();
				for (String memberKey : new TreeSet<String>(data.stringPropertyNames())) {
					if (memberKey.startsWith(prefix + "member.")) { //$NON-NLS-1$
						members.put(memberKey.substring((prefix + "member.").length()), new ArrayList<String>(list(data.getProperty(memberKey)))); //$NON-NLS-1$
					}
				}
				projectAreas.put(id, new ProjectArea(id, data.getProperty(prefix + "name", id), data.getProperty(prefix + "summary", ""), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					list(data.getProperty(prefix + "admins")), members)); //$NON-NLS-1$
			} else if ("consumer".equals(parts[0]) && !consumers.containsKey(id)) { //$NON-NLS-1$
				consumers.put(id, new String[] { data.getProperty(prefix + "secret", ""), data.getProperty(prefix + "functionalUser") }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
	}

	private static User userOf(Properties data, String id) {
		String prefix = "user." + id + '.'; //$NON-NLS-1$
		return new User(id, data.getProperty(prefix + "name", id), data.getProperty(prefix + "password", ""), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			data.getProperty(prefix + "email", id + "@localhost"), list(data.getProperty(prefix + "roles"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Reads the user registry (the data file) again: users it names that are not known are added, known ones take its
	 * name, e-mail, password and repository roles. Users created through the server stay.
	 *
	 * @return the ids of the added users and of the users whose details changed
	 */
	public synchronized List<List<String>> synchronizeUsers() throws IOException {
		Properties data = read(source);
		List<String> added = new ArrayList<String>();
		List<String> updated = new ArrayList<String>();
		for (String key : new TreeSet<String>(data.stringPropertyNames())) {
			String[] parts = key.split("\\.", 3); //$NON-NLS-1$
			if (parts.length < 3 || !"user".equals(parts[0]) || added.contains(parts[1]) || updated.contains(parts[1])) { //$NON-NLS-1$
				continue;
			}
			User known = users.get(parts[1]);
			User read = userOf(data, parts[1]);
			if (known == null) {
				added.add(read.id);
				users.put(read.id, read);
			} else if (!known.name.equals(read.name) || !known.email.equals(read.email) || !known.password.equals(read.password)
					|| !known.roles.equals(read.roles)) {
				updated.add(read.id);
				users.put(read.id, read);
			}
		}
		return Arrays.asList(added, updated);
	}

	/**
	 * Adds a user, or changes the name, e-mail and repository roles of a known one (a null value keeps the old one). A
	 * user added here has a password nobody knows: it signs in once the user registry names one.
	 */
	public synchronized User saveUser(String id, String name, String email, Set<String> repositoryRoles) {
		User known = users.get(id);
		User saved = new User(id, name != null ? name : known != null ? known.name : id,
			known != null ? known.password : UUID.randomUUID().toString(), email != null ? email : known != null ? known.email : id + "@localhost", //$NON-NLS-1$
			repositoryRoles != null ? new LinkedHashSet<String>(repositoryRoles) : known != null ? known.roles : new LinkedHashSet<String>());
		users.put(id, saved);
		return saved;
	}

	/** Creates a project area whose admin is its creator; the members start without process roles. */
	public ProjectArea createProjectArea(String name, String summary, String creator, Collection<String> memberIds) {
		Map<String, List<String>> members = new LinkedHashMap<String, List<String>>();
		for (String memberId : memberIds) {
			members.put(memberId, new ArrayList<String>());
		}
		String id = '_' + Base64.getUrlEncoder().withoutPadding().encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.US_ASCII)).substring(0, 22);
		ProjectArea area = new ProjectArea(id, name, summary, new LinkedHashSet<String>(Collections.singleton(creator)), members);
		projectAreas.put(id, area);
		return area;
	}

	/** Gives the member of the project area the process roles (besides those the member holds). */
	public void assignRoles(ProjectArea area, String userId, Collection<String> processRoles) {
		synchronized (area) {
			List<String> assigned = new ArrayList<String>(area.members.getOrDefault(userId, Collections.<String> emptyList()));
			for (String role : processRoles) {
				if (!assigned.contains(role)) {
					assigned.add(role);
				}
			}
			area.members.put(userId, assigned);
		}
	}

	/** Registers (or replaces) an OAuth consumer whose two-legged requests act as the functional user. */
	public void registerConsumer(String consumerKey, String secret, String functionalUser) {
		synchronized (consumers) {
			consumers.put(consumerKey, new String[] { secret, functionalUser });
		}
	}

	private static Set<String> list(String value) {
		Set<String> items = new LinkedHashSet<String>();
		if (value != null) {
			for (String item : value.split(",")) { //$NON-NLS-1$
				if (!item.trim().isEmpty()) {
					items.add(item.trim());
				}
			}
		}
		return items;
	}

	public Collection<User> users() {
		return users.values();
	}

	public User user(String id) {
		return users.get(id);
	}

	public Collection<Role> roles() {
		return roles.values();
	}

	public Role role(String id) {
		return roles.get(id);
	}

	public Collection<ProjectArea> projectAreas() {
		return projectAreas.values();
	}

	public ProjectArea projectArea(String id) {
		return projectAreas.get(id);
	}

	/** The access token of the user (issued on first use and kept while the server runs). */
	public OAuthAccessToken tokenFor(String userId) {
		return tokenOfUser.computeIfAbsent(userId, id -> {
			OAuthAccessToken token = new OAuthAccessToken(UUID.randomUUID().toString(), UUID.randomUUID().toString());
			tokens.put(token.token, new String[] { id, token.secret });
			return token;
		});
	}

	/** The secret of a consumer the server registers on request (implicit keys); such a consumer has no functional user. */
	public String implicitConsumerSecret(String consumerKey) {
		synchronized (consumers) {
			return consumers.computeIfAbsent(consumerKey, key -> new String[] { UUID.randomUUID().toString(), null })[0];
		}
	}

	/** A new access token of the user with the given secret. */
	public OAuthAccessToken issueToken(String userId, String secret) {
		OAuthAccessToken token = new OAuthAccessToken(UUID.randomUUID().toString(), secret);
		tokens.put(token.token, new String[] { userId, secret });
		return token;
	}

	/** The user id whose user name and password these are, or null. */
	public String checkPassword(String userId, String password) {
		User user = users.get(userId);
		return user != null && user.password.equals(password) ? user.id : null;
	}

	/** The id of the user the request signs in as, or null when it carries no valid credentials. */
	public String authenticate(HttpServletRequest request) {
		String authorization = request.getHeader("Authorization"); //$NON-NLS-1$
		if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) { //$NON-NLS-1$
			String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = credentials.indexOf(':');
			return colon < 0 ? null : checkPassword(credentials.substring(0, colon), credentials.substring(colon + 1));
		}
		if (authorization != null && authorization.startsWith("OAuth ")) { //$NON-NLS-1$
			return checkOAuth(OAuthHelper.parseAuthorizationHeader(authorization));
		}
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				String[] token = TOKEN_COOKIE.equals(cookie.getName()) ? tokens.get(cookie.getValue()) : null;
				if (token != null) {
					return token[0];
				}
			}
		}
		return null;
	}

	/** Checks a PLAINTEXT signature: consumer secret and token secret; an empty token acts as the consumer's functional user. */
	private String checkOAuth(Map<String, String> parameters) {
		String[] consumer;
		synchronized (consumers) {
			consumer = consumers.get(parameters.get("oauth_consumer_key")); //$NON-NLS-1$
		}
		String signature = parameters.get("oauth_signature"); //$NON-NLS-1$
		if (consumer == null || signature == null || !"PLAINTEXT".equals(parameters.get("oauth_signature_method"))) { //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		String[] secrets = Arrays.copyOf(signature.split("&", -1), 2); //$NON-NLS-1$
		if (!consumer[0].equals(decode(secrets[0]))) {
			return null;
		}
		String token = parameters.get("oauth_token"); //$NON-NLS-1$
		if (token == null || token.isEmpty()) {
			return consumer[1] != null && users.containsKey(consumer[1]) ? consumer[1] : null;
		}
		String[] issued = tokens.get(token);
		return issued != null && issued[1].equals(decode(secrets[1])) ? issued[0] : null;
	}

	private static String decode(String text) {
		try {
			return text == null ? "" : URLDecoder.decode(text.replace("+", "%2B"), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
