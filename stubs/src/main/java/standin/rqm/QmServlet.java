// Stand-in for the test-management server (at the setting standin.qm.url) with the integration service calls the
// application makes: the workflow state groups and states (RDF/XML) and the test plans in a state (an Atom feed of their
// identifiers, paged with next links), answered for signed-in users (two-legged OAuth: a friend's functional user) from
// the data file standin.qm.data; it writes its test plans as RDF for the query engine (setting standin.qm.lqeRdf).
package standin.rqm;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import standin.host.AppSettings;
import standin.jts.JtsServlet;
import standin.rtc.RtcServlet;

public class QmServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public static final String URL_SETTING = "standin.qm.url"; //$NON-NLS-1$
	public static final String DATA_SETTING = "standin.qm.data"; //$NON-NLS-1$
	public static final String LQE_RDF_SETTING = "standin.qm.lqeRdf"; //$NON-NLS-1$
	public static final String SERVICE = "service/com.ibm.rqm.integration.service.IIntegrationService/"; //$NON-NLS-1$
	public static final String QM_PROCESS = "http://jazz.net/xmlns/prod/jazz/rqm/process/1.0/"; //$NON-NLS-1$
	public static final String QM_FEED = "http://jazz.net/xmlns/alm/qm/v0.1/"; //$NON-NLS-1$
	public static final String OSLC_QM = "http://open-services.net/ns/qm#"; //$NON-NLS-1$
	private static final String ATOM = "http://www.w3.org/2005/Atom"; //$NON-NLS-1$
	private static final Pattern STATE_FIELD = Pattern.compile("testplan\\[state='([^']*)'\\]"); //$NON-NLS-1$

	private final String url;
	private final int pageSize;
	private final transient Properties data;
	/** Test plan URI to its state. */
	private final transient Map<String, String> testPlanStates = new LinkedHashMap<String, String>();
	private final transient Model testPlans = ModelFactory.createDefaultModel();

	/**
	 * Reads the data: pageSize; stategroup.ID.title; state.ID.title, .group (state group id); testplan.ID.title, .state
	 * (state id). A test plan's URI is the server URL + /resources/testplan/ID.
	 */
	QmServlet(String url, Properties data) {
		this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url; //$NON-NLS-1$
		this.data = data;
		this.pageSize = Integer.parseInt(data.getProperty("pageSize", "50").trim()); //$NON-NLS-1$ //$NON-NLS-2$
		for (String id : ids("testplan")) { //$NON-NLS-1$
			String uri = this.url + "/resources/testplan/" + id; //$NON-NLS-1$
			testPlanStates.put(uri, data.getProperty("testplan." + id + ".state", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			testPlans.createResource(uri).addProperty(RDF.type, testPlans.createResource(OSLC_QM + "TestPlan")) //$NON-NLS-1$
				.addProperty(DCTerms.title, data.getProperty("testplan." + id + ".title", id)) //$NON-NLS-1$ //$NON-NLS-2$
				.addProperty(DCTerms.identifier, id);
		}
	}

	/** The ids of the entries of a kind (KIND.ID.title), in order. */
	private List<String> ids(String kind) {
		List<String> ids = new ArrayList<String>();
		for (String key : new TreeSet<String>(data.stringPropertyNames())) {
			if (key.startsWith(kind + '.') && key.endsWith(".title")) { //$NON-NLS-1$
				ids.add(key.substring(kind.length() + 1, key.length() - 6));
			}
		}
		return ids;
	}

	/**
	 * Mounts the server at the URL of its setting (when set), with the data file its setting names, and writes its test
	 * plans to the RDF file the query engine reads (setting standin.qm.lqeRdf, when set).
	 */
	public static void addTo(ContextHandlerCollection contexts) throws IOException {
		AppSettings settings = AppSettings.getInstance();
		String url = settings.getString(URL_SETTING);
		if (url == null || url.isEmpty()) {
			return;
		}
		QmServlet servlet = new QmServlet(url, RtcServlet.read(settings.getString(DATA_SETTING)));
		String lqeRdf = settings.getString(LQE_RDF_SETTING);
		if (lqeRdf != null && !lqeRdf.isEmpty()) {
			File file = new File(lqeRdf);
			file.getParentFile().mkdirs();
			try (OutputStream out = Files.newOutputStream(file.toPath())) {
				servlet.testPlans.write(out, "RDF/XML"); //$NON-NLS-1$
			}
		}
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath(URI.create(url).getPath());
		context.addServlet(new ServletHolder(servlet), "/*"); //$NON-NLS-1$
		contexts.addHandler(context);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (JtsServlet.getInstance().getDirectory().authenticate(request) == null) {
			response.setHeader("WWW-Authenticate", "Basic realm=\"Jazz\""); //$NON-NLS-1$ //$NON-NLS-2$
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1); //$NON-NLS-1$
		String base = url + '/' + SERVICE + "process-info/"; //$NON-NLS-1$
		if ((SERVICE + "process-info/workflowstategroup").equals(path)) { //$NON-NLS-1$
			Model model = ModelFactory.createDefaultModel();
			for (String id : ids("stategroup")) { //$NON-NLS-1$
				model.createResource(base + "workflowstategroup/" + id).addProperty(DC.identifier, id) //$NON-NLS-1$
					.addProperty(DC.title, data.getProperty("stategroup." + id + ".title")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			sendRdf(response, model);
		} else if ((SERVICE + "process-info/workflowstate").equals(path)) { //$NON-NLS-1$
			Model model = ModelFactory.createDefaultModel();
			Property stateGroup = model.createProperty(QM_PROCESS, "stateGroup"); //$NON-NLS-1$
			for (String id : ids("state")) { //$NON-NLS-1$
				Resource state = model.createResource(base + "workflowstate/" + id).addProperty(DC.identifier, id) //$NON-NLS-1$
					.addProperty(DC.title, data.getProperty("state." + id + ".title")); //$NON-NLS-1$ //$NON-NLS-2$
				String group = data.getProperty("state." + id + ".group"); //$NON-NLS-1$ //$NON-NLS-2$
				if (group != null) {
					state.addProperty(stateGroup, model.createResource(base + "workflowstategroup/" + group.trim())); //$NON-NLS-1$
				}
			}
			sendRdf(response, model);
		} else if ((SERVICE + "resources/testplan").equals(path)) { //$NON-NLS-1$
			sendTestPlanFeed(request, response);
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	/** The test plans (in the state the fields parameter selects, if it selects one), one page of them. */
	private void sendTestPlanFeed(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String fields = request.getParameter("fields"); //$NON-NLS-1$
		Matcher stateField = STATE_FIELD.matcher(fields == null ? "" : fields); //$NON-NLS-1$
		String state = stateField.find() ? stateField.group(1) : null;
		List<String> selected = new ArrayList<String>();
		for (Map.Entry<String, String> testPlan : testPlanStates.entrySet()) {
			if (state == null || state.equals(testPlan.getValue())) {
				selected.add(testPlan.getKey());
			}
		}
		String pageParameter = request.getParameter("page"); //$NON-NLS-1$
		int page = pageParameter == null ? 0 : Integer.parseInt(pageParameter);
		StringWriter text = new StringWriter();
		try {
			XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(text);
			xml.writeStartDocument("UTF-8", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
			xml.writeStartElement("feed"); //$NON-NLS-1$
			xml.writeDefaultNamespace(ATOM);
			xml.writeStartElement("title"); //$NON-NLS-1$
			xml.writeCharacters("Test plans"); //$NON-NLS-1$
			xml.writeEndElement();
			if ((page + 1) * pageSize < selected.size()) {
				String query = request.getQueryString().replaceAll("&page=\\d+$", ""); //$NON-NLS-1$ //$NON-NLS-2$
				xml.writeEmptyElement("link"); //$NON-NLS-1$
				xml.writeAttribute("rel", "next"); //$NON-NLS-1$ //$NON-NLS-2$
				xml.writeAttribute("href", request.getRequestURL() + "?" + query + "&page=" + (page + 1)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			for (String uri : selected.subList(Math.min(page * pageSize, selected.size()), Math.min((page + 1) * pageSize, selected.size()))) {
				xml.writeStartElement("entry"); //$NON-NLS-1$
				xml.writeStartElement("id"); //$NON-NLS-1$
				xml.writeCharacters(uri);
				xml.writeEndElement();
				xml.writeStartElement("content"); //$NON-NLS-1$
				xml.writeAttribute("type", "application/xml"); //$NON-NLS-1$ //$NON-NLS-2$
				xml.writeStartElement("testplan"); //$NON-NLS-1$
				xml.writeDefaultNamespace(QM_FEED);
				xml.writeStartElement("dc", "identifier", DC.getURI()); //$NON-NLS-1$ //$NON-NLS-2$
				xml.writeNamespace("dc", DC.getURI()); //$NON-NLS-1$
				xml.writeCharacters(uri);
				xml.writeEndElement();
				xml.writeEndElement();
				xml.writeEndElement();
				xml.writeEndElement();
			}
			xml.writeEndElement();
			xml.writeEndDocument();
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
		send(response, "application/atom+xml;charset=UTF-8", text.toString()); //$NON-NLS-1$
	}

	private static void sendRdf(HttpServletResponse response, Model model) throws IOException {
		StringWriter text = new StringWriter();
		model.write(text, "RDF/XML"); //$NON-NLS-1$
		send(response, "application/rdf+xml;charset=UTF-8", text.toString()); //$NON-NLS-1$
	}

	private static void send(HttpServletResponse response, String contentType, String text) throws IOException {
		byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType(contentType);
		response.setContentLength(bytes.length);
		try (OutputStream out = response.getOutputStream()) {
			out.write(bytes);
		}
	}
}
