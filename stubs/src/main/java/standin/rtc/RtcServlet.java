// Stand-in for the change-management server (at the setting standin.rtc.url) with the one service the application calls,
// IRelmService: findStreams and findBaselines (a partial, case-insensitive name match) and getBaselinesForStream, as
// JSON, answered for signed-in users from the streams, components and baselines of the data file standin.rtc.data.
package standin.rtc;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import standin.host.AppSettings;
import standin.jts.JtsServlet;

public class RtcServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public static final String URL_SETTING = "standin.rtc.url"; //$NON-NLS-1$
	public static final String DATA_SETTING = "standin.rtc.data"; //$NON-NLS-1$
	public static final String SERVICE = "service/com.ibm.team.rtc.relm.IRelmService"; //$NON-NLS-1$

	/** A baseline of a component. */
	static final class Baseline {
		final String uuid;
		final String name;
		final String componentUuid;
		final String componentName;
		final long created;

		Baseline(String uuid, String name, String componentUuid, String componentName, long created) {
			this.uuid = uuid;
			this.name = name;
			this.componentUuid = componentUuid;
			this.componentName = componentName;
			this.created = created;
		}

		JSONObject toJson() {
			JSONObject json = new JSONObject();
			json.put("componentUuid", componentUuid); //$NON-NLS-1$
			json.put("componentName", componentName); //$NON-NLS-1$
			json.put("baselineUuid", uuid); //$NON-NLS-1$
			json.put("baselineName", name); //$NON-NLS-1$
			json.put("baselineCreationDateMillis", created); //$NON-NLS-1$
			return json;
		}
	}

	/** A stream and the baselines its components are at. */
	static final class Stream {
		final String uuid;
		final String name;
		final List<Baseline> baselines = new ArrayList<Baseline>();

		Stream(String uuid, String name) {
			this.uuid = uuid;
			this.name = name;
		}
	}

	private final transient Map<String, Stream> streams = new LinkedHashMap<String, Stream>();
	private final transient Map<String, Baseline> baselines = new LinkedHashMap<String, Baseline>();

	/**
	 * Reads the data: component.ID.name; baseline.ID.name, .component (id), .created (ISO-8601 instant);
	 * stream.ID.name, .baselines (comma-separated baseline ids, one per component of the stream).
	 */
	RtcServlet(Properties data) {
		TreeSet<String> keys = new TreeSet<String>(data.stringPropertyNames());
		for (String key : keys) {
			if (key.startsWith("baseline.") && key.endsWith(".name")) { //$NON-NLS-1$ //$NON-NLS-2$
				String id = key.substring(9, key.length() - 5);
				String component = data.getProperty("baseline." + id + ".component", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				String created = data.getProperty("baseline." + id + ".created"); //$NON-NLS-1$ //$NON-NLS-2$
				baselines.put(id, new Baseline(id, data.getProperty(key), component,
						data.getProperty("component." + component + ".name", component), //$NON-NLS-1$ //$NON-NLS-2$
						created == null ? 0L : Instant.parse(created.trim()).toEpochMilli()));
			}
		}
		for (String key : keys) {
			if (key.startsWith("stream.") && key.endsWith(".name")) { //$NON-NLS-1$ //$NON-NLS-2$
				String id = key.substring(7, key.length() - 5);
				Stream stream = new Stream(id, data.getProperty(key));
				for (String baseline : data.getProperty("stream." + id + ".baselines", "").split(",")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					if (baselines.containsKey(baseline.trim())) {
						stream.baselines.add(baselines.get(baseline.trim()));
					}
				}
				streams.put(id, stream);
			}
		}
	}

	/** Mounts the server at the URL of its setting (when set), with the data file its setting names. */
	public static void addTo(ContextHandlerCollection contexts) throws IOException {
		AppSettings settings = AppSettings.getInstance();
		String url = settings.getString(URL_SETTING);
		if (url == null || url.isEmpty()) {
			return;
		}
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath(URI.create(url).getPath());
		context.addServlet(new ServletHolder(new RtcServlet(read(settings.getString(DATA_SETTING)))), "/*"); //$NON-NLS-1$
		contexts.addHandler(context);
	}

	/** Reads a data file: a class-path resource, or a file when no such resource exists. */
	public static Properties read(String resource) throws IOException {
		Properties data = new Properties();
		InputStream in = RtcServlet.class.getResourceAsStream(resource);
		if (in == null) {
			in = new java.io.FileInputStream(resource);
		}
		try (InputStream stream = in) {
			data.load(stream);
		}
		return data;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (JtsServlet.getInstance().getDirectory().authenticate(request) == null) {
			response.setHeader("WWW-Authenticate", "Basic realm=\"Jazz\""); //$NON-NLS-1$ //$NON-NLS-2$
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		if (!("/" + SERVICE).equals(request.getPathInfo())) { //$NON-NLS-1$
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String method = request.getParameter("method"); //$NON-NLS-1$
		String name = request.getParameter("name"); //$NON-NLS-1$
		Object answer;
		if ("findStreams".equals(method)) { //$NON-NLS-1$
			JSONArray hits = new JSONArray();
			for (Stream stream : streams.values()) {
				if (matches(stream.name, name)) {
					JSONObject hit = new JSONObject();
					hit.put("streamUuid", stream.uuid); //$NON-NLS-1$
					hit.put("name", stream.name); //$NON-NLS-1$
					hits.add(hit);
				}
			}
			answer = hits;
		} else if ("findBaselines".equals(method)) { //$NON-NLS-1$
			JSONArray hits = new JSONArray();
			for (Baseline baseline : baselines.values()) {
				if (matches(baseline.name, name)) {
					hits.add(baseline.toJson());
				}
			}
			answer = hits;
		} else if ("getBaselinesForStream".equals(method)) { //$NON-NLS-1$
			Stream stream = streams.get(request.getParameter("streamId")); //$NON-NLS-1$
			if (stream == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "No stream " + request.getParameter("streamId")); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			JSONArray streamBaselines = new JSONArray();
			for (Baseline baseline : stream.baselines) {
				streamBaselines.add(baseline.toJson());
			}
			JSONObject json = new JSONObject();
			json.put("streamName", stream.name); //$NON-NLS-1$
			json.put("baselines", streamBaselines); //$NON-NLS-1$
			JSONObject byStream = new JSONObject();
			byStream.put(stream.uuid, json);
			answer = byStream;
		} else {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown method " + method); //$NON-NLS-1$
			return;
		}
		response.setContentType("application/json;charset=UTF-8"); //$NON-NLS-1$
		try (Writer writer = response.getWriter()) {
			writer.write(answer.toString());
		}
	}

	/** A partial, case-insensitive match; no name matches every name. */
	private static boolean matches(String value, String name) {
		return name == null || value.toLowerCase(Locale.ROOT).contains(name.trim().toLowerCase(Locale.ROOT));
	}
}
