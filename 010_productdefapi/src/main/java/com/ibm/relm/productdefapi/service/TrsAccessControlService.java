package com.ibm.relm.productdefapi.service;

import java.nio.charset.UnsupportedCharsetException;
import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.productdefapi.internal.ApiArguments;
import com.ibm.relm.productdefapi.internal.ApiMonitor;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;
import com.ibm.relm.productdefapi.internal.ProjectAreaUtils;
import com.ibm.relm.productdefapi.internal.ProjectAreasBinding;
import com.ibm.relm.productdefapi.internal.ProjectMembersBinding;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;

/**
 * An HTTP service that implements a TRS access control point.
 * The service uses the HTTP GET command to return true
 * when the current user is a member of any project area that
 * is currently known by the JTS ProjectAreas service; otherwise
 * it returns false.
 * 
 * The service is effectively TRS "blind" - it pays no attention
 * to the user's intended use of this information.
 */
public class TrsAccessControlService extends RmpsFrontService {

	
	/**
	 * The number of seconds after a response is received
	 * that the information contained in the response may
	 * be reused before it must be discarded.
	 */
	private static final int MAX_AGE_SECONDS = 300;

	/**
	 * The number of milliseconds after project area and project
	 * areas information is fetched from JTS before it must be
	 * refreshed. 
	 * 5min = 300sec = 300,000 ms. Subtract 10sec = 290,000 ms.
	 */
	private static final long PROJECT_AREA_MAX_AGE_MILLISECONDS = 290000;
	
	/**
	 * The cached project areas, keyed by project area URI.
	 * This value is modified only from a single synchronized section.
	 */
	private static Map<Uri, ProjectAreasBinding.ProjectArea> cachedProjectAreas = new HashMap<Uri, ProjectAreasBinding.ProjectArea>();
	
	/**
	 * The date and time when the project areas must be
	 * refreshed.
	 * This value is modified only from a single synchronized section.
	 */
	private static volatile Date cachedProjectAreasExpiryTime = new Date(0);

	/**
	 * The project members corresponding to each project area.
	 * This value is modified only from a single synchronized section.
	 */
	private static volatile Map<Uri, Set<Uri>> cachedProjectMembers = new HashMap<Uri, Set<Uri>>();

	/**
	 * The date and time when the project members of each project area
	 * must be refreshed.
	 * This value is modified only from a single synchronized section.
	 */
	private static volatile Map<Uri, Date> cachedProjectMembersExpiryTime = new HashMap<Uri, Date>();

	/**
	 * For tracing messages.
	 */
	private Logger logger = ProductDefinitionUtils.getLogger();
	
	/**
	 * Register a handler for HTTP GET requests to the
	 *    trs access control point URL.
	 *
	 * @see com.ibm.relm.frontservice.jaf.RmpsFrontService#registerRmpsServices
	 */
	public TrsAccessControlService() {
		registerRmpsService(Method.GET, "productdef", "trsacp");
	}

	/**
	 * Handle HTTP GET requests to find out if the current user
	 * is a member of any project area.  The response body contains
	 * the text "true" or "false".
	 */
	@Override
	protected void rmpsGet(HttpRequest req, HttpResponse resp) throws RmpsRuntimeException {

		try {			
			JazzHttpClient httpClient = RELMConfig.getInstance().getJazzHttpClient();
			
			// Collect arguments
			RequestLine requestLine = req.getRequestLine();
			// The request method and URI are recorded as arguments for the API monitor.
			ApiArguments apiArgs = new ApiArguments(
					  "requestMethod", requestLine.getMethod()
					, "requestUri",    requestLine.getUri()
					);
			ApiMonitor apiMonitor = null;
			// Started outside the inner try, so finalizeApiOperation below runs only when the
			// start succeeded. A start failure is logged and wrapped instead.
			try {
				apiMonitor = ProductDefinitionUtils.startApiOperation(req, httpClient, "TrsAccessControlService.get", apiArgs);
			} catch (ProductDefinitionException ex) {
				ex.log();
				throw new RmpsRuntimeException(ex);
			}
			
			try {
				
				boolean acpResponse = getAccessControlResponse();
				apiMonitor.setResultMessage("Access permitted=" + Boolean.toString(acpResponse));
				resp.setEntity(new StringEntity(Boolean.toString(acpResponse), "UTF-8"));
				// Produces "private, max-age=300, must-revalidate". The answer is per user, so
				// shared caches must not store it, and clients reuse it for at most 300 s.
				String cacheControlParms = String.format(
						"%s, %s=%d, %s",
						"private",
						"max-age", MAX_AGE_SECONDS,
						"must-revalidate"
					);
				resp.addHeader("Cache-Control", cacheControlParms);
				// 300 * 1000 = 300,000 ms from now, matching max-age. The int product is far below
				// overflow.
				Date expiryDate = new Date(System.currentTimeMillis() + (MAX_AGE_SECONDS * 1000));
				resp.addHeader("Expires", ProductDefinitionUtils.getRfc1123DateString(expiryDate));
			} catch (UnsupportedCharsetException e) {
				apiMonitor.setThrowable(e);
				throw new RmpsRuntimeException(e);
			} catch (RmpsRuntimeException e) {
				apiMonitor.setThrowable(e);
				throw e;
			} finally {
				ProductDefinitionUtils.finalizeApiOperation();
			}
		} finally {
			ProductDefinitionUtils.consumeEntity(req);
		}
	}
	
	private boolean getAccessControlResponse() throws RmpsRuntimeException {
		try {
			Uri currentUser = ProductDefinitionUtils.getCurrentUser();
			// A missing user is an error, not a false answer. The NullPointerException is not
			// caught below and propagates as is.
			if (currentUser == null) {
				throw new NullPointerException("user is null");
			}
			Map<Uri, ProjectAreasBinding.ProjectArea> projectAreas = getProjectAreas();
			// Stops at the first project area whose members include the user. An empty map gives
			// false. Member lists are fetched lazily, so areas after a match are not refreshed.
			for (Map.Entry<Uri, ProjectAreasBinding.ProjectArea> entry : projectAreas.entrySet()) {
				Set<Uri> projectMembers = getProjectMembers(entry.getKey(), entry.getValue());
				if (projectMembers.contains(currentUser)) {
					return true;
				}
			}
			return false;
		} catch (ProductDefinitionException e) {
			throw new RmpsRuntimeException(e);
		}
	}
	
	/**
	 * Return a map of the project area resources visible 
	 * to the current user.  If the map is out-of-date then
	 * refresh it by getting new information from JTS.
	 * 
	 * @throws ProductDefinitionException        if an error occurs while processing the request.
	 */
	private synchronized Map<Uri, ProjectAreasBinding.ProjectArea> getProjectAreas() throws ProductDefinitionException {
		Date now = new Date();
		// The initial expiry of epoch 0 forces a fetch on the first call. After a fetch at time t,
		// the map is reused until t + 290,000 ms, which is 10 s before a client's 300 s max-age
		// runs out.
		if (now.after(cachedProjectAreasExpiryTime)) {
			logger.trace("Project areas cache expired, getting data from JTS...");
			cachedProjectAreas = ProjectAreaUtils.getProjectAreas(false);
			cachedProjectAreasExpiryTime = new Date(now.getTime() + PROJECT_AREA_MAX_AGE_MILLISECONDS);
			logger.trace(MessageFormat.format(
					"Project areas cache expiry time is now {0,date,yyyy-MM-dd'T'HH:mm:ss.SSSZ}",
					cachedProjectAreasExpiryTime
				));
		}
		return cachedProjectAreas;
	}

	/**
	 * Return the set of member URIs for the specified
	 * project area.
	 * 
	 * @param projectAreaUri              the URI of the project area.
	 * @param projectArea                 the project area whose members are fetched when the cache has expired.
	 * @return                            the set of member URIs.
	 * @throws ProductDefinitionException if an error occurs while fetching or refreshing the members information.
	 */
	private synchronized Set<Uri> getProjectMembers(Uri projectAreaUri, ProjectAreasBinding.ProjectArea projectArea)
			throws ProductDefinitionException {
		Date now = new Date();
		// A missing entry means this area was never fetched, so it is treated as expired.
		Date cacheExpiryTime = cachedProjectMembersExpiryTime.get(projectAreaUri);
		if ((cacheExpiryTime == null) || now.after(cacheExpiryTime)) {
			// projectArea is needed only for a fetch. An unexpired cached entry is returned even
			// when null is passed.
			if (projectArea == null) {
				throw new IllegalStateException("Project areas does not contain project area URI");
			}
			logger.trace(MessageFormat.format("Project members cache for {0} expired, getting data from JTS...",
					projectAreaUri.asUriString()));
			Map<Uri, ProjectMembersBinding.ProjectMember> projectMembersMap = ProjectAreaUtils.getProjectMembers(projectArea, false);
			// Only the member URIs, the key set of the fetched map, are kept.
			cachedProjectMembers.put(projectAreaUri, projectMembersMap.keySet());
			// Each project area has its own expiry, 290,000 ms after that area's own fetch.
			cacheExpiryTime = new Date(now.getTime() + PROJECT_AREA_MAX_AGE_MILLISECONDS);
			cachedProjectMembersExpiryTime.put(projectAreaUri, cacheExpiryTime);
			logger.trace(MessageFormat.format(
					"Project members cache expiry time for {0} is now {1,date,yyyy-MM-dd'T'HH:mm:ss.SSSZ}",
					projectAreaUri.asUriString(), cacheExpiryTime
				));
		}
		return cachedProjectMembers.get(projectAreaUri);
	}
	
	/**
	 * Builds the service root URL followed by "/productdef/trsacp", the same path registered in
	 * the constructor.
	 */
	public static Uri getTrsAccessControlUri(Uri resourceUri) throws ProductDefinitionException {
		StringBuilder uriString = new StringBuilder();
		uriString.append(ProductDefinitionUtils.getProductDefinitionServiceRootUrl());
		uriString.append("/productdef/trsacp");
		return new Uri(uriString.toString());
	}
}
