/*
 * Runs one-time server setup tasks and reports how each went. A POST to the configure path makes a
 * fresh request id, stores an empty LogDetails under it in the shared logs map, and runs the task
 * named by the "action" parameter: importing process templates, assigning or removing licenses,
 * creating a sample user or project, or provisioning. Each task runs to completion inside the POST
 * and records failures as warnings or errors instead of throwing them, and the response body is
 * just the request id. A later GET with that requestId returns the gathered messages as JSON, and
 * with clear=true also drops the entry.
 */
package com.ibm.relm.configure.internal;

import com.ibm.relm.configure.nls.Messages;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.RmpsLog;
import com.ibm.relm.frontservice.configure.ConfigureProjectHelper;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.team.jfs.app.IAppStaticContext;
import com.ibm.team.jfs.app.RequestParams;
import com.ibm.team.jfs.app.http.util.HttpRequestUtil;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsGetRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsPostRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsRequest;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsResponse;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsSystemBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;
import com.ibm.xtools.rmpx.common.StringUtils;
import com.ibm.xtools.rmpx.common.json.JSONSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ConfigureFrontService extends RmpsFrontService {

	private static final String				CONFIGURE_FRONT_SERVICE				= "configure";						//$NON-NLS-1$
	private static final String				LICENSE_ID_KEY						= "licenseId";						//$NON-NLS-1$
	private static final String				USER_ID_KEY							= "userId";							//$NON-NLS-1$
	private static final String				NAME_KEY							= "name";							//$NON-NLS-1$
	private static final String				DEFAULT_LICENSE_ID					= "com.ibm.team.relm.user";			//$NON-NLS-1$
	private static final String				DEFAULT_USER_NAME					= Messages.getServerString("DefaultSampleUserName");													//$NON-NLS-1$
	private static final String				DEFAULT_USER_ID						= "sample_user";					//$NON-NLS-1$
	private static final String				DEFAULT_PROJECT_NAME				= Messages.getServerString("DefaultSampleProjectName");												//$NON-NLS-1$
	private static final String				ADMINISTRATOR_ROLE_ID				= "administrator";					//$NON-NLS-1$
	private static final String				PRODUCT_MANAGER_ROLE_ID				= "product-manager";				//$NON-NLS-1$
	private static final String				RELM_PROCESS_TEMPLATES				= "processtemplates";				//$NON-NLS-1$
	/**
	 * Read once when the class loads, from the system property
	 * relm.server.template.import.max.retries, defaulting to 12. With the 10 second pause after
	 * each failure, the default lets one template take about two minutes before it is given up.
	 */
	private static int						TEMPLATE_IMPORT_MAX_RETRIES			= Integer.getInteger(
																						"relm.server.template.import.max.retries", 12); //$NON-NLS-1$

	private static final RmpsLog	LOG									= RmpsLog.getLog(ConfigureFrontService.class);

	/**
	 * Shared by the POST handler, which adds an entry for each action, and the GET handler, which
	 * reads and removes entries. An entry stays until a GET sends clear=true for its id.
	 */
	private final Map<String, LogDetails>	logs								= new HashMap<String, LogDetails>();

	/**
	 * Both verbs are bound to the bare "configure" path and to any single segment below it. The
	 * handlers never look at the path, so "configure/x" behaves the same as "configure".
	 */
	public ConfigureFrontService()
	{
		registerRmpsService(RmpsFrontService.Method.GET, new String[] { CONFIGURE_FRONT_SERVICE });
		registerRmpsService(RmpsFrontService.Method.GET, new String[] { CONFIGURE_FRONT_SERVICE, "*" }); //$NON-NLS-1$
		registerRmpsService(RmpsFrontService.Method.POST, new String[] { CONFIGURE_FRONT_SERVICE });
		registerRmpsService(RmpsFrontService.Method.POST, new String[] { CONFIGURE_FRONT_SERVICE, "*" }); //$NON-NLS-1$
	}

	/**
	 * Returns the stored log for a requestId as a JSON body. If the parameter is missing or the id
	 * is unknown, no entity is set and the response body stays empty.
	 */
	protected void rmpsGet(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException
	{
		try
		{
			final String requestId = getFirstParameter(request, "requestId"); //$NON-NLS-1$
			if (requestId != null)
			{
				final LogDetails logDetails = logs.get(requestId);
				if (logDetails != null)
				{
					final StringEntity entity = new StringEntity(logDetails.toString(), "UTF-8"); //$NON-NLS-1$
					entity.setContentType("application/json"); //$NON-NLS-1$
					response.setEntity(entity);
				}
				// A missing "clear" parameter parses as false, so the entry is kept. Clearing is
				// applied after the log is read, so the caller still gets the messages in the same
				// response.
				final String clear = getFirstParameter(request, "clear"); //$NON-NLS-1$
				if (Boolean.parseBoolean(clear))
				{
					logs.remove(requestId);
				}
			}
		}
		catch (final UnsupportedCharsetException e)
		{
			throw new RmpsRuntimeException(e);
		}
	}

	/**
	 * The internal-call check runs before an id is made or any task starts, so a request it
	 * rejects leaves no entry in the logs map.
	 */
	protected void rmpsPost(HttpRequest request, HttpResponse response) throws RmpsRuntimeException
	{
		checkForInternalRestCall(request);
		// A random UUID in base64 form, so every POST gets its own key in the logs map even when
		// the same action is repeated.
		final String requestId = StringUtils.toBase64Id(UUID.randomUUID());
		final LogDetails details = new LogDetails();
		// The entry is stored before the task runs, and every task writes its problems into this
		// same LogDetails object.
		logs.put(requestId, details);
		final String action = getFirstParameter(request, "action"); //$NON-NLS-1$
		LOG.debug("Action to perform: " + action); //$NON-NLS-1$
		// An action that matches none of the names runs nothing, but an id with an empty log is
		// still returned.
		if ("importProcessTemplates".equals(action)) //$NON-NLS-1$
		{
			importProcessTemplates(request, details);
		}
		else if ("applyLicense".equals(action)) //$NON-NLS-1$
		{
			applyLicense(details);
		}
		else if ("applyTemporaryLicense".equals(action)) //$NON-NLS-1$
		{
			applyTemporaryLicense(request, details);
		}
		else if ("removeTemporaryLicense".equals(action)) //$NON-NLS-1$
		{
		    removeTemporaryLicense(request,details);
		}
		else if ("createSampleUser".equals(action)) //$NON-NLS-1$
		{
			createSampleUser(request, response, details);
		}
		else if ("createSampleProject".equals(action)) //$NON-NLS-1$
		{
			createSampleProject(request, response, details);
		}
		else if ("provision".equals(action)) //$NON-NLS-1$
		{
			provision(request, details);
		}
		try
		{
			response.setEntity(new StringEntity(requestId, "UTF-8")); //$NON-NLS-1$
		}
		catch (final UnsupportedCharsetException e)
		{
			throw new RmpsRuntimeException(e);
		}

	}

	/**
	 * Forwards the caller's headers to the outgoing JFS request. Content-Length is skipped because
	 * it describes the incoming body, not the body of the request being sent.
	 */
	private static void copyHeaders(HttpRequest inRequest, JfsRequest post)
	{
		Header[] allHeaders = inRequest.getAllHeaders();
		HttpRequest outRequest = post.getRequest();
		for (Header header : allHeaders)
		{
			if (!("Content-Length".equals(header.getName()))) //$NON-NLS-1$
				outRequest.addHeader(header);
		}
	}

	/**
	 * Sends a GET to the front-side /provision URL using the caller's client and headers. An
	 * exception is recorded as an error. A response that comes back without an exception is
	 * released without its status being checked.
	 */
	private static void provision(HttpRequest request, LogDetails details)
	{
		IBasicJfsClient jfsClient = JfsBasicClient.create(request);
		JfsResponse jfsResponse = null;
		try
		{
			JfsGetRequest get = new JfsGetRequest(RELMConfig.getInstance().getRmpsFrontSideUrl()
					+ "/provision", ""); //$NON-NLS-1$ //$NON-NLS-2$
			copyHeaders(request, get);
			jfsResponse = jfsClient.execute(get);
		}
		catch (Exception e)
		{
			details.addError(e.getLocalizedMessage());
			return;
		}
		finally
		{
			jfsClient.releaseResponse(jfsResponse);
		}
	}

	/**
	 * Uploads every entry in the process templates folder, one after another. If the folder check
	 * fails, it has already added a warning and nothing is uploaded.
	 */
	private static void importProcessTemplates(HttpRequest request, LogDetails details)
	{
		try
		{
			File templatesDir = getAndValidateTemplateDirectory(request,details);
			if(templatesDir == null)
				return;
			final File[] templates = templatesDir.listFiles();
			for (final File template : templates)
			{
				try
				{
					importProcessTemplate(template);
				}
				catch (final IOException e)
				{
					details.addWarning(e.getLocalizedMessage());
					if (LOG.isErrorEnabled())
					{
						LOG.error(e, null);
					}
				}
			}
		}
		catch (final Exception e)
		{
			details.addWarning(e.getLocalizedMessage());
			if (LOG.isErrorEnabled())
			{
				LOG.error(e, getStringForRequest(request));
			}
		}
	}

	/**
	 * Resolves the "processtemplates" folder under the application config directory. It returns
	 * null after adding a localized warning if the folder is missing, is not a directory, or
	 * cannot be read, and returns the folder only when all three checks pass.
	 */
	private static File getAndValidateTemplateDirectory(HttpRequest request,LogDetails details) {
		//Get the RELM configuration directory
		final IAppStaticContext context = RequestParams.getAppStaticContext(request.getParams());
		final File templatesDir = new File(context.getAppContextConfigDir(), RELM_PROCESS_TEMPLATES);
		if(!templatesDir.exists())
		{
			details.addWarning(JfsSystemBasicClient.create().getLocalizedString(Messages.class,"Failed_Find_Process_Template_Folder")); //$NON-NLS-1$
			return null;
		}
		if(!templatesDir.isDirectory())
		{
			details.addWarning(JfsSystemBasicClient.create().getLocalizedString(Messages.class,"Failed_Find_Process_Template_Folder")); //$NON-NLS-1$
			return null;
		}
			
		if(!templatesDir.canRead())
		{
			details.addWarning(JfsSystemBasicClient.create().getLocalizedString(Messages.class,"Failed_Read_Process_Template")); //$NON-NLS-1$
			return null;
		}
		
		return templatesDir;
	}
	
	/**
	 * Imports the given process template, retrying up to
	 * TEMPLATE_IMPORT_MAX_RETRIES times and pausing 10 seconds after each
	 * failed attempt.
	 * 
	 * @param file
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws RmpsRuntimeException
	 * @throws JfsException
	 * @throws SAXException
	 */
	private static void importProcessTemplate(File file) throws IOException, ParserConfigurationException, RmpsRuntimeException, JfsException, SAXException
	{
		final IBasicJfsClient jfsClient = JfsSystemBasicClient.create();
		JfsResponse jfsResponse = null;
		JfsResponse postResponse = null;
		Exception exception = null;
		boolean success = false;
		// Each pass rebuilds the POST and reads the file again. A status of 201 ends the loop. Any
		// other status throws an IOException that the catch below turns into a logged retry. If
		// the retry count is zero or negative, no attempt is made and the method throws with a
		// null cause.
		for (int i = 0; i < TEMPLATE_IMPORT_MAX_RETRIES; i++)
		{
			FileInputStream fin = null;
			try
			{
				// Setup the POST request
				final JfsPostRequest post = new JfsPostRequest(RELMConfig.getInstance()
						.getProcessTemplatesServiceUrl() + "?overwrite=true", "uploadFileInput", //$NON-NLS-1$ //$NON-NLS-2$
						null);

				// set request body
				fin = new FileInputStream(file);
				// The buffer is sized from the file length, and the whole array is sent as the
				// request body.
				final byte[] fileContent = new byte[(int) file.length()];
				fin.read(fileContent);
				post.setRequestBody(fileContent, null);

				// Execute the request
				postResponse = jfsClient.execute(post);

				//Log and return the first succeeding POST
				final String location = postResponse.getResponseHeaderValue("Location"); //$NON-NLS-1$
				// The follow-up GET of the Location resource and the XML parse run only when debug
				// logging is on, and serve only to log the id of the imported template.
				if (LOG.isDebugEnabled())
				{
					// Parse the response
					jfsResponse = jfsClient.execute(new JfsGetRequest(location, null));
					final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// Do not resolve external entities or DTDs from the response
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
					factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
					factory.setExpandEntityReferences(false);
					final DocumentBuilder builder = factory.newDocumentBuilder();
					final org.w3c.dom.Document doc = builder.parse(jfsResponse.getResponseBodyAsStream());
					final Element docElem = doc.getDocumentElement();
					LOG.debug(Messages.getServerString("imported_process_template_INFO",docElem.getAttribute("jp06:id")));
				}
				if (postResponse.getStatusCode() == 201)
				{
					success = true;
					break;
				}
				throw new IOException("Process template import returned status " + postResponse.getStatusCode()); //$NON-NLS-1$
			}
			catch (final Exception e)
			{
				// LOG
				LOG.info("Attempt " + i//$NON-NLS-1$
						+ ": Failed to import process templates. Pausing to allow user synchronization to run before retrying.",//$NON-NLS-1$
						new Object[] {});
				exception = e;
				try
				{
					// The pause comes after every failed attempt, including the last one, before
					// the loop ends.
					Thread.sleep(10000);
				}
				catch (final InterruptedException e1)
				{
					// nothing is needed here.. just try next time.
				}
			}
			finally
			{
				if (fin != null)
				{
					fin.close();
				}
				jfsClient.releaseResponse(jfsResponse);
				jfsClient.releaseResponse(postResponse);
			}
		}

		//Means we didn't succeed in importing templates, so log error and throw exception
		if (!success)
		{
			LOG.error(
					exception,
					"RELM could not be initialized because users(most likely relm_user) is not initialized properly."); //$NON-NLS-1$
			// Thrown only when no attempt returned 201. It wraps the exception from the last
			// failed attempt.
			throw new RmpsRuntimeException(exception);
		}
	}

	/**
	 * Adds the system license and removes none. The system client is used, so the contributor that
	 * gets updated is the one that client is logged in as. Failures are recorded as errors, not
	 * warnings.
	 */
	private static void applyLicense(LogDetails details)
	{
		try
		{
			// Administrator license
			assignLicenseFor(JfsSystemBasicClient.create(), "\"com.ibm.team.relm.system\"", null); //$NON-NLS-1$
		}
		catch (final Exception e)
		{
			details.addError(e.getLocalizedMessage());
			if (LOG.isErrorEnabled())
			{
				LOG.error(e, null);
			}
		}
	}

	/**
	 * Adds the user license through a client built from the incoming request, so the update
	 * applies to the contributor making the call.
	 */
	private static void applyTemporaryLicense(HttpRequest request, LogDetails details)
	{
		try
		{
			// Add the user license
			assignLicenseFor(JfsBasicClient.create(request), "\"com.ibm.team.relm.user\"", null); //$NON-NLS-1$
		}
		catch (final Exception e)
		{
			details.addError(e.getLocalizedMessage());
			if (LOG.isErrorEnabled())
			{
				LOG.error(e, null);
			}
		}
	}
	
	/**
	 * Passes an empty add list and the quoted user license as the one to remove, so the posted
	 * JSON is {"add":[],"remove":["com.ibm.team.relm.user"]}.
	 */
	private static void removeTemporaryLicense(HttpRequest request, LogDetails details)
	{
		try
		{
			// Remove the user license
			assignLicenseFor(JfsBasicClient.create(request), "", "\"com.ibm.team.relm.user\""); //$NON-NLS-1$
		}
		catch (final Exception e)
		{
			details.addError(e.getLocalizedMessage());
			if (LOG.isErrorEnabled())
			{
				LOG.error(e, null);
			}
		}
	}

	/**
	 * Assigns a license to whoever is logged in
	 * @param jfsClient
	 * @param license
	 * @param licenseToRemove
	 * @throws RmpsRuntimeException
	 * @throws JfsException
	 * @throws IllegalStateException 
	 */
	private static void assignLicenseFor(IBasicJfsClient jfsClient, String license, String licenseToRemove) throws RmpsRuntimeException, JfsException, IllegalStateException
	{
	    // A null removal becomes an empty string, so the "remove" array is written as [] instead
	    // of containing the word null.
	    String removeLicense = "";
	    if(licenseToRemove != null)
	    {
	        removeLicense = licenseToRemove;
	    }
		// Reads the web UI initialization data. Its JSON holds the current contributor's itemId
		// and stateId, which the update POST below needs.
		final String intializer = RELMConfig.getInstance().internalGetJTSServiceUrl(
				"com.ibm.team.repository.service.internal.webuiInitializer.IWebUIInitializerRestService/initializationData", null); //$NON-NLS-1$

		//Execute the Get request and get the returned value, which should include the current user's details
		JfsResponse jfsResponse = null;
		JfsResponse postResponse = null;
		try
		{
			jfsResponse = jfsClient.execute(new JfsGetRequest(intializer, "")); //$NON-NLS-1$
			String jsonResponse = jfsResponse.getResponsBodyAsString("UTF-8"); //$NON-NLS-1$
			
			@SuppressWarnings("unchecked")
			Map<String, Object> jsonObject = (Map<String, Object>) jfsClient.parseJson(jsonResponse);
			// Walks the nested JSON path down to the currentContributor object. The itemId and
			// stateId read from it are sent back unchanged in the update.
			Object currentContributer =
				jfsClient.getJSONAttribute(jsonObject, Arrays.asList(
					"soapenv:Body",
					"response",
					"returnValue",
					"value",
					"com.ibm.team.repository.service.currentContributorInitializer",
					"currentContributor"));
			String itemId = (String) jfsClient.getJSONAttribute(
				(Map<?, ?>) currentContributer, Arrays.asList("itemId"));
			String stateId = (String) jfsClient.getJSONAttribute(
				(Map<?, ?>) currentContributer, Arrays.asList("stateId"));

			List<NameValuePair> namedValues = new ArrayList<NameValuePair>();

			namedValues.add(new BasicNameValuePair("itemId", itemId)); //$NON-NLS-1$
			
			// Both arguments are put into the JSON exactly as given, so each must already be a
			// quoted JSON string or empty. For example, license "\"x\"" with no removal gives
			// {"add":["x"],"remove":[]}.
			String licenseObject =  "{\"add\":[" + license + "],\"remove\":[" + removeLicense + "]}";

			namedValues.add(new BasicNameValuePair("jsonLicenses", licenseObject)); //$NON-NLS-1$

			// The roles list is fixed, so every call sends the same two roles together with the
			// license change.
			namedValues.add(new BasicNameValuePair("jsonRoles",
					"[\"JazzUsers\",\"JazzAdmins\"]")); //$NON-NLS-1$ //$NON-NLS-2$
			namedValues.add(new BasicNameValuePair("stateId", stateId)); //$NON-NLS-1$
			
			LOG.debug(String.format("For user: \"%s\", Adding license: \"%s\" and removing license: \"%s\"", ((Map<?, ?>) currentContributer).get("userId"), license, licenseToRemove));

			String postUrl = RELMConfig.createInstance().internalGetJTSServiceUrl(
					"com.ibm.team.repository.service.internal.IAdminRestService/contributor", namedValues); //$NON-NLS-1$

			//Execute the post
			JfsPostRequest postReq = new JfsPostRequest(postUrl, null, null);
			postResponse = jfsClient.execute(postReq);
		}
		finally
		{
			jfsClient.releaseResponse(postResponse);
			jfsClient.releaseResponse(jfsResponse);
		}
	}
	
	/**
	 * Creates the sample user with the fixed id "sample_user", taking the display name from the
	 * "name" parameter when one is given. If that id already exists, the method only sets Location
	 * and returns, so repeated calls create nothing new. Any failure becomes a warning.
	 */
	private static void createSampleUser(HttpRequest request, HttpResponse response, LogDetails details)
	{
		try
		{
			final IBasicJfsClient jfsClient = JfsSystemBasicClient.create();
			String username = getFirstParameter(request, NAME_KEY);
			if (username == null)
			{
				username = DEFAULT_USER_NAME;
			}
			final String userId = DEFAULT_USER_ID;
			// A non-null result means the user resource answered 200.
			if(getUserItemId(userId) != null)
			{
				response.setHeader("Location", userId); //$NON-NLS-1$
				return;
			}
			// Adding a new user
			String licenseId = getSampleUserLicense(request);
			
			//Create the list of Name-Value pairs for the request
			List<NameValuePair> namedValues = new ArrayList<NameValuePair>();
			namedValues.add(new BasicNameValuePair("emailAddress", "unknown"));
			namedValues.add(new BasicNameValuePair("itemId", "new")); //$NON-NLS-1$ //$NON-NLS-2$
			// The license id can come from a request parameter, so it is escaped before being
			// placed inside the JSON string literal.
			namedValues.add(new BasicNameValuePair("jsonLicenses", "{\"add\":[\"" + escapeJsonString(licenseId) + "\"],\"remove\":[]}")); //$NON-NLS-1$ //$NON-NLS-2$
			
			// If the user registry is read-only, or its mode could not be read, the user is
			// created with no roles and with repoOnly=true. Otherwise the user gets the single
			// JazzUsers role.
			if( !validateUserDetailsMode(request, details) )
			    namedValues.add(new BasicNameValuePair("jsonRoles", "[\"JazzUsers\"]")); //$NON-NLS-1$ //$NON-NLS-2$
			else
			{
			    namedValues.add(new BasicNameValuePair("jsonRoles", "[]"));
			    namedValues.add(new BasicNameValuePair("repoOnly", Boolean.TRUE.toString()));
			}
			namedValues.add(new BasicNameValuePair("name", username)); //$NON-NLS-1$
			namedValues.add(new BasicNameValuePair("userId", userId)); //$NON-NLS-1$
			String postUrl = RELMConfig.getInstance().internalGetJTSServiceUrl(
					"com.ibm.team.repository.service.internal.IAdminRestService/contributor", namedValues); //$NON-NLS-1$
			
			//Execute the Post Request
			JfsPostRequest postReq = new JfsPostRequest(postUrl, null, null);
			JfsResponse postResponse = null;
			try
			{
				//Execute the post
				postResponse = jfsClient.execute(postReq);  
			}
			finally
			{
			    jfsClient.releaseResponse(postResponse);
			}

			// Status 200 and the Location header are set after the create POST, whatever status
			// that POST returned.
			response.setStatusCode(HttpStatus.SC_OK);
			response.setHeader("Location", userId); //$NON-NLS-1$
		}
		catch (final Exception e)
		{
			details.addWarning(e.getLocalizedMessage());
			if (LOG.isErrorEnabled())
			{
				LOG.error(e, null);
			}
		}

	}
	/**
	 * Gets the license the user has specified or the default if none specified.
	 * @param request
	 * @return
	 */
	private static String getSampleUserLicense(HttpRequest request) {
		Map<String, String[]> params = HttpRequestUtil.getRequestParameterMap(request);
		// Any non-null value of "licenseId" is used as given. Only a missing parameter falls back
		// to the default user license.
		String licenseId = HttpRequestUtil.getFirstNonNullParamValue(params, LICENSE_ID_KEY);
		if(licenseId == null)
		{
			licenseId = DEFAULT_LICENSE_ID;
		}
		return licenseId;
	}

	private static String escapeJsonString(String value)
	{
		final StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			final char c = value.charAt(i);
			if (c == '"' || c == '\\')
			{
				sb.append('\\').append(c);
			}
			else if (c < 0x20)
			{
				sb.append(String.format("\\u%04x", Integer.valueOf(c))); //$NON-NLS-1$
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns true when new users should be repository-only, meaning the user registry reports
	 * that it is not writable. A registry that cannot be read also returns true, after recording
	 * the error.
	 */
	private static boolean validateUserDetailsMode(HttpRequest request, LogDetails details)
	{
	    final IBasicJfsClient jfsClient = JfsBasicClient.create(request);
	    JfsResponse jfsResponse = null;
	    try
	    {
    	    String url = RELMConfig.getInstance().internalGetServiceUrl("com.ibm.team.repository.service.internal.IAdminRestService/userRegistryInfo", null);
    	    jfsResponse = jfsClient.execute(new JfsGetRequest(url,"")); //$NON-NLS-1$
    	    String currentUser = jfsResponse.getResponsBodyAsString("UTF-8"); //$NON-NLS-1$
    	    // The body is split on braces, commas and colons. The first piece that contains a
    	    // <writable> tag decides the result. If no piece contains it, isReadOnly stays false.
    	    StringTokenizer tokenizer = new StringTokenizer(currentUser, "{},:"); //$NON-NLS-1$
    	    boolean isReadOnly = false;
    	    while(tokenizer.hasMoreTokens())
    	    {
    	        String token = tokenizer.nextToken();
    	        int writeIndex = token.indexOf("<writable>"); //$NON-NLS-1$
    	        if( writeIndex != -1 )
    	        {
    	            // 10 is the length of "<writable>", so the substring is the text between the
    	            // tags. For example, <writable>true</writable> gives "true", so not read-only.
    	            // Any text other than "true" (case ignored) counts as read-only. A missing
    	            // closing tag makes substring throw, which ends in the catch below.
    	            isReadOnly = !Boolean.parseBoolean(token.substring(writeIndex+10, token.indexOf("</writable>"))); //$NON-NLS-1$
    	            break;
    	        }
    	    }
    	    if(isReadOnly)
    	    {
    	        details.addWarning(jfsClient.getLocalizedString(Messages.class, "User_Details_Read_Only")); //$NON-NLS-1$
    	    }
    	    return isReadOnly;
	    }
	    catch(Exception e)
	    {
	        details.addError(e.getLocalizedMessage());
	        return true;  //If there is an error assume we want to create a user repo only user
	    }
	    finally
	    {
	        jfsClient.releaseResponse(jfsResponse);
	    }
	}

	/**
	 * Despite its name, this returns the user's resource URL, and only when a GET for the
	 * URL-encoded id answers 200. A 404 JfsException and any other status both give null, and
	 * other JfsExceptions are thrown again.
	 */
	private static String getUserItemId(String id) throws JfsException
	{
		final IBasicJfsClient jfsClient = JfsSystemBasicClient.create();
		JfsResponse jfsResponse = null;
		try
		{
			final String requestUrl = RELMConfig.getInstance().getUserServiceURL() + "/" + URLEncoder.encode(id, "UTF-8");//$NON-NLS-1$ //$NON-NLS-2$
			JfsGetRequest getUserReq = new JfsGetRequest(requestUrl,null);
			getUserReq.setHeader("Accept", "application/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$
			jfsResponse = jfsClient.execute(getUserReq); 

			if (jfsResponse.getStatusCode() == HttpStatus.SC_OK)
			{
				return requestUrl;
			}
		}
		catch (final UnsupportedEncodingException e)
		{

		}
		catch(final JfsException ex) {
			if(ex.getStatusCode() == HttpStatus.SC_NOT_FOUND)
			{
				return null;
			}
			throw ex;
		}
		finally 
		{
			jfsClient.releaseResponse(jfsResponse);
		}
		return null;
	}

	/**
	 * Builds a project area from a fixed template id, gives it roles, and deploys every content
	 * package into it. The template folder is checked first, even though it is not read here, so a
	 * missing folder stops the work before anything is created. Runtime errors from these steps
	 * are logged as errors and all other exceptions as warnings.
	 */
	private static void createSampleProject(HttpRequest request, HttpResponse response, LogDetails details) throws RmpsRuntimeException
	{	

		try
		{
			File templatesDir = getAndValidateTemplateDirectory(request,details);
			if(templatesDir == null)
				return;
			// The server must already know this template id. Uploading templates is the job of the
			// importProcessTemplates action.
			final String processTemplateId = "basic.relm.process"; //$NON-NLS-1$
			String projectAreaName = getFirstParameter(request, NAME_KEY);
			if(projectAreaName == null)
			{
				projectAreaName = DEFAULT_PROJECT_NAME;
			}
			// The helper turns the requested or default name into one that is not yet taken. That
			// name, not the requested one, is what the project is created under.
			final String uniqueProjectAreaName = ConfigureProjectHelper.makeUniqueProjectAreaName(projectAreaName);
			String sampleUserId = getFirstParameter(request, USER_ID_KEY);
			// Without a "userId" parameter, the role goes to the same fixed id that
			// createSampleUser uses, so that user is expected to exist already.
			sampleUserId = (sampleUserId != null) ? sampleUserId : DEFAULT_USER_ID;
			final JfsBasicClient jfsClient = (JfsBasicClient) JfsBasicClient.create(request);
			final String projectAreaURI = ConfigureProjectHelper.createProjectArea(jfsClient, processTemplateId, uniqueProjectAreaName, sampleUserId);
			ConfigureProjectHelper.assignProjectRole(jfsClient, projectAreaURI, sampleUserId, PRODUCT_MANAGER_ROLE_ID);
			// The administrator role is passed a null user. The helper decides whom the role is
			// given to.
			ConfigureProjectHelper.assignProjectRole(jfsClient, projectAreaURI, null, ADMINISTRATOR_ROLE_ID);
			
			// Each content folder is deployed by its folder name into the new project, which is
			// identified by the id taken from the project area URI.
			for (final File file : ContentPackageUtil.getContentsFolders())
			{
				final String packageName = file.getName();
				final String projectId = StringUtils.getIdFromUri(projectAreaURI);
				ContentPackageService.deployContentPackage(request, response, packageName, projectId);
			}
			LOG.info(Messages.getServerString("Configuration_Status_Message2_INFO"),new Object[]{});
			response.setStatusCode(HttpStatus.SC_OK);
			response.setHeader("Location", projectAreaURI); //$NON-NLS-1$
		}
		catch(final RmpsRuntimeException e)
		{
			LOG.error(e.getMessage() + '\n');
			details.addError(e.getLocalizedMessage());
		}
		catch(final Exception e)
		{
			LOG.error(e.getMessage());
			details.addWarning(e.getLocalizedMessage());
			if (LOG.isErrorEnabled())
			{
				LOG.error(e, null);
			}
		}
	}

	/**
	 * Collects the messages for one POST. Tasks add to it, and the GET handler returns it rendered
	 * as JSON. Warnings and errors are kept in separate lists, each in the order it was added.
	 */
	private static final class LogDetails
	{
		private static final String	ERROR	= "error";	//$NON-NLS-1$
		private static final String	WARNING	= "warning";	//$NON-NLS-1$
		private final List<String>			errorList;
		private final List<String>			warningList;

		LogDetails()
		{
			errorList = new ArrayList<String>();
			warningList = new ArrayList<String>();
		}

		void addWarning(String warning)
		{
			warningList.add(warning);
		}

		void addError(String error)
		{
			errorList.add(error);
		}

		@Override
		public String toString()
		{
			// Both lists are always written, so a task with no problems renders two empty arrays
			// under "warning" and "error". The two keys are held in a HashMap, so their order in
			// the output is not fixed.
			final Map<String, Object> store = new HashMap<String, Object>();
			store.put(WARNING, warningList);
			store.put(ERROR, errorList);
			try
			{
				final StringWriter writer = new StringWriter();
				JSONSerializer.serialize(writer, store, true);
				return writer.toString();
			}
			catch (final IOException e)
			{
				// If serialization fails, the fallback is the default Object text, not JSON.
				return super.toString();
			}
		}
	}
}
