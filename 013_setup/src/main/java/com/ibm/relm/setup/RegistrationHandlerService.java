/*
 * Intercepts registration requests and hands them on to the internal registration service. GET
 * requests go straight through, and a POST without a rooturl parameter is logged at debug level
 * and forwarded unchanged. A POST with rooturl first has its version checked. Its parameters and
 * the derived front-side URL are then saved through RELMConfig, and only after that is the request
 * forwarded. Forwarding uses the servlet request and response carried in the HTTP request's
 * params.
 */
package com.ibm.relm.setup;

import com.ibm.relm.frontservice.RELMConfig;
import com.ibm.relm.frontservice.RmpsLog;
import com.ibm.team.jfs.app.AppModeUtil;
import com.ibm.team.jfs.app.RequestParams;
import com.ibm.team.jfs.app.RestService;
import com.ibm.team.jfs.app.http.util.HttpRequestUtil;
import com.ibm.team.jfs.app.servlet.util.JtsVersionCheck;
import com.ibm.team.jfs.app.util.ErrorUtils;
import com.ibm.team.repository.service.productregistry.ProductRegistry;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.params.HttpParams;

public final class RegistrationHandlerService
		extends RestService {

	private static final RmpsLog LOG = RmpsLog.getLog(RegistrationHandlerService.class);

	/**
	 * The path starts with a slash, so the servlet container resolves the dispatcher relative to
	 * the context root.
	 */
	private static final String INTERNAL_REGISTRATION_SERVICE = "/service/com.ibm.team.repository.service.internal.setup.IRegistrationHandlerService"; //$NON-NLS-1$

	@Override
	public void doGet(HttpRequest request, HttpResponse response) throws IOException {
		forwardToDefaultHandler(request, response);
	}

	@Override
	public void doPost(HttpRequest request, HttpResponse response) throws IOException {
		Map<String, String[]> params = HttpRequestUtil.getRequestParameterMap(request);
		// Only a POST carrying rooturl is recorded; any other POST is passed on untouched, after
		// its parameters are dumped for debugging.
		if (!params.containsKey("rooturl")) {
			logParams(params);
			forwardToDefaultHandler(request, response);
			return;
		}

		String title = HttpRequestUtil.getFirstNonNullParamValue(params, "title");
		String key = HttpRequestUtil.getFirstNonNullParamValue(params, "key");
		String secret = HttpRequestUtil.getFirstNonNullParamValue(params, "secret");
		String rootUrl = HttpRequestUtil.getFirstNonNullParamValue(params, "rooturl");
		String appVersion = HttpRequestUtil.getFirstNonNullParamValue(params, "jtsVersion");
		String discoveryService = HttpRequestUtil.getFirstNonNullParamValue(params, "discoveryService");
		String jazzRootServicesUrl = HttpRequestUtil.getFirstNonNullParamValue(params, "rootservices");
		String jtsVersion = HttpRequestUtil.getFirstNonNullParamValue(params, "jtsVersion");

		// The check returns null when it passes and an error message otherwise; on error the
		// request is answered as unavailable (503) and is neither saved nor forwarded.
		String jtsVersionError = JtsVersionCheck.fetchAndCheckValidJtsVersion(rootUrl,
				discoveryService, ProductRegistry.getRequiredJtsVersions(), appVersion);
		if (jtsVersionError != null) {
			ErrorUtils.serviceUnavailable(request, response, jtsVersionError);
			if (LOG.isErrorEnabled()) {
				LOG.error(jtsVersionError);
			}
			setError(response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, jtsVersionError);
			return;
		}

		RELMConfig.getInstance(request, response);

		// Properties rejects null values, so every parameter set unconditionally here must be
		// present in the request; only jtsVersion is guarded and may be absent.
		Properties props = new Properties();
		props.setProperty("discoveryService", discoveryService);
		props.setProperty("key", key);
		props.setProperty("rootservices", jazzRootServicesUrl);
		props.setProperty("rooturl", rootUrl);
		props.setProperty("secret", secret);
		props.setProperty("title", title);
		if (jtsVersion != null) {
			props.setProperty("jtsVersion", jtsVersion);
		}
		final HttpParams requestParams = request.getParams();
		String path = RequestParams.getPathInfo(requestParams);
		String reqUri = request.getRequestLine().getUri();
		// The front-side URL is the request URI cut at the last occurrence of its path info, e.g.
		// URI /a/b/c with path info /c gives /a/b.
		String frontsideUrl = reqUri.substring(0, reqUri.lastIndexOf(path));
		props.setProperty("frontsideUrl", frontsideUrl);
		RELMConfig.saveRegistrationProperties(props);

		forwardToDefaultHandler(request, response);
	}

	/**
	 * Forwards only in transition mode and only when a dispatcher is found; otherwise it returns
	 * without writing to the response. After a forward the status is set to 200, and a
	 * ServletException is rethrown wrapped in an IOException.
	 */
	private void forwardToDefaultHandler(HttpRequest request, HttpResponse response) throws IOException {
		HttpParams requestParams = request.getParams();
		if (AppModeUtil.isTransitionModeApplication()) {
			HttpServletRequest servletRequest = (HttpServletRequest) RequestParams.getServletRequest(requestParams);
			HttpServletResponse servletResponse = (HttpServletResponse) RequestParams.getServletResponse(requestParams);
			RequestDispatcher dispatcher = servletRequest.getRequestDispatcher(INTERNAL_REGISTRATION_SERVICE);
			if (dispatcher != null) {
				try {
					dispatcher.forward(servletRequest, servletResponse);

					response.setStatusCode(HttpServletResponse.SC_OK);
				} catch (ServletException e) {
					throw new IOException(e);
				}
			}
		}
	}

	/**
	 * Writes each parameter name with all its values through Arrays.toString, and does nothing
	 * unless debug logging is on.
	 */
	private void logParams(Map<String, String[]> params) {
		if (LOG.isDebugEnabled()) {
			LOG.debug(RegistrationHandlerService.class.getSimpleName() + " parameters:");//$NON-NLS-1$
			for (Map.Entry<String, String[]> param : params.entrySet()) {
				String[] values = param.getValue();
				LOG.debug(param.getKey() + "=" + Arrays.toString(values)); //$NON-NLS-1$
			}
		}
	}
}
