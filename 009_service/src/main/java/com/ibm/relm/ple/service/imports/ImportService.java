package com.ibm.relm.ple.service.imports;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.frontservice.util.RestServiceUtil;
import com.ibm.relm.ple.service.ApiFactory;
import com.ibm.relm.ple.service.helper.Site;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.IJfsProjectArea;
import com.ibm.xtools.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.apache.log4j.Logger;

/**
 * Rest service for importing products. Supports POST/GET/DELETE requests.
 * <p>
 * POST: Creates and starts a new import and returns the import id that uniquely identifies the import.
 * The post parameters for this import include:
 * <ul><li>
 * importFile: The file to be imported
 * </li></ul></p>
 * <p>
 * GET: Provides information about an existing import, or all imports. Get parameters for this request:<ul>
 * <li>importId: (Optional) Supply to restrict information to a single import</li>
 * <li>progress: (Optional) A Boolean. {@code true} if the caller wants the progress information, {@code false} if the caller wants the resulting product(s).</li>
 * </ul></p>
 * <p>
 * DELETE: Expunges the history of all completed imports. Has no parameters.
 * </p>
 */
public class ImportService extends RmpsFrontService {
	private final ImportManager importManager = ApiFactory.importManager();
	private final Logger logger = Logger.getLogger(ImportService.class);

	public ImportService() {
		registerRmpsService(Method.POST, "ple", "import");
		registerRmpsService(Method.GET, "ple", "import");
		registerRmpsService(Method.DELETE, "ple", "import");
	}

	@Override
	protected void rmpsGet(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
		logger.trace("Getting progress of imports");

		final String importId = getFirstParameter(request, "importId");

		if (importId != null) {
			final Boolean getProgress = Boolean.parseBoolean(getFirstParameter(request, "progress"));
			if (getProgress) {
				final JSONObject jsonProgress = importManager.getJsonProgress(importId);

				if (jsonProgress.containsKey("error")) {
					throw importManager.getException(importId);
				}

				RestServiceUtil.sendJsonObject(response, jsonProgress);
			}

			else {
				final JSONArray topLevelJson = importManager.getTopLevelProducts(importId);
				RestServiceUtil.sendJsonArray(response, topLevelJson);
			}
		}

		else {
			final JSONArray result = importManager.getAllProgressAsJson();
			RestServiceUtil.sendJsonArray(response, result);
		}
	}

	@Override
	protected void rmpsPost(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
		final HttpServletRequest servletRequest = (HttpServletRequest) request.getParams().getParameter("com.ibm.team.jfs.servlet.request");
		final boolean isMultipart = ServletFileUpload.isMultipartContent(servletRequest);

		if (!isMultipart) {
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			throw new RmpsRuntimeException("HttpRequest was not a multi-part request");
		}

		Site.siteFromJson(getOptionalParameter(request, "site"));

		try {
			final DiskFileItemFactory factory = new DiskFileItemFactory();
			final ServletFileUpload upload = new ServletFileUpload(factory);
			final List<FileItem> items = upload.parseRequest(servletRequest);

			FileItem uploadFile = null;
			String language = null;
			boolean returnHtml = false;
			boolean newHierarchy = false;
			String jazzProjectId = null;
			Site selectedSite = null;

			for (FileItem item : items) {
				final String name = item.getFieldName();

				if (item.isFormField()) {
					final String fieldValue = item.getString();

					if (name.equals("language")) {
						language = fieldValue;
					}

					else if (name.equals("returnHTML")) {
						returnHtml = Boolean.parseBoolean(fieldValue);
					}

					else if (name.equals("newHierarchy")) {
						newHierarchy = Boolean.parseBoolean(fieldValue);
					}

					else if (name.equals("jazzProjectId")) {
						jazzProjectId = fieldValue;
					}
					
					else if (name.equals("selectedSite")) {
						if (!fieldValue.isEmpty()) {
							selectedSite = Site.siteFromJson(fieldValue);
						}
					}
				}

				else if (name.equals("importFile")) {
					uploadFile = item;
				}
			}

			SecurityContext.get().setProjectId(jazzProjectId);
			checkSecurity(request, jazzProjectId);

			PleImportOptions importOptions = new PleImportOptions(jazzProjectId, selectedSite);
			importOptions.setGenerateNewIdentifiers(newHierarchy);
			
			String creatorName = JfsBasicClient.create(request).getCurrentUserEntry().getUserName();

			final String importId = importManager.startImport(uploadFile.getName(), creatorName, uploadFile.getInputStream(), language, importOptions);
			final JSONObject json = new JSONObject();
			json.put("importId", importId);

			if (returnHtml) {
				// Return the JSON result wrapped in a textarea as HTML text rather than as application/json.
				final String html = String.format("<textarea>%s</textarea>", json.toString());
				response.setHeader(HTTP.CONTENT_TYPE, "text/html");
				response.setEntity(new StringEntity(html));
			}

			else {
				RestServiceUtil.sendJsonObject(response, json);
			}
		}

		catch (FileUploadException e) {
			throw new RmpsRuntimeException(e);
		}

		catch (IOException e) {
			throw new RmpsRuntimeException(e);
		}
	}

	/**
	 * Verifies that the caller has the necessary permission to modify the products in the given Jazz project or, if
	 * {@code null} or {@code empty}, in at least one project area. Throws a {@link MessageBoxException} if not.
	 * @param request Rest service request
	 * @param jazzProjectId Jazz project, or {@code null} if no project is given.
	 */
	private void checkSecurity(HttpRequest request, String jazzProjectId) {
		if (jazzProjectId != null && !jazzProjectId.isEmpty()) {
			SecurityContext.get().requireProductAction("modify");
		}

		else { 
			// Make sure the user can modify products in at least one project area
			final IBasicJfsClient jfsClient = JfsBasicClient.create(request);
			final Map<String, IJfsProjectArea> projectAreas = jfsClient.getJfsProjectAreas();
		
			for (IJfsProjectArea projectArea : projectAreas.values()) {
				final String projectId = projectArea.getProjectId();
				
				try {
					SecurityContext.get().setProjectId(projectId);
					SecurityContext.get().requireProductAction("modify");
					return;
				}
				
				catch (MessageBoxException e) {
					logger.trace(String.format("User does not have permissions to import products in %s project area", projectArea.getName()));
				}
				
				finally {
					SecurityContext.get().setProjectId(null);
				}
			}
			
			SecurityContext.get().requireProductAction("modify");
		}
   }

	@Override
	protected void rmpsDelete(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
		importManager.clearHistory();
	}
}
