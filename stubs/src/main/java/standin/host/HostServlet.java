// Stand-in for the application server's request dispatch: maps /<context>/<path> to the REST service or raw service
// mounted at the longest matching path (from the extension registry), signs the user in (HTTP Basic or the token
// cookie, checked by the stand-in team server), builds the HttpCore request a REST service expects (absolute URI,
// request params, per-thread HttpContext) and copies its response back.
package standin.host;

import com.ibm.team.jfs.app.RequestParams;
import com.ibm.team.jfs.app.RestService;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.oauth.OAuthContextUtil;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

import standin.jts.JtsDirectory;

public class HostServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(HostServlet.class);
	/** The signed-in user a raw service serves on this thread (the authenticating client acts for that user). */
	static final ThreadLocal<String> RAW_SERVICE_USER = new ThreadLocal<String>();

	/** A mounted service: a RestService, or a TeamRawService (which signs in unless the mount is public). */
	private static final class Mount {
		final Object service;
		final boolean publicAccess;

		Mount(Object service, boolean publicAccess) {
			this.service = service;
			this.publicAccess = publicAccess;
		}
	}

	private final Host host;
	private final JtsDirectory directory;
	/** Mount path (below the context root, no leading slash) -> service; longest first. */
	private final Map<String, Mount> mounts = new TreeMap<String, Mount>((a, b) -> a.length() != b.length() ? b.length() - a.length() : a.compareTo(b));

	HostServlet(Host host, JtsDirectory directory) {
		this.host = host;
		this.directory = directory;
		for (String point : new String[] { Host.REST_SERVICES, Host.RAW_SERVICES }) {
			for (IConfigurationElement element : host.getRegistry().getConfigurationElementsFor(point)) {
				String path = element.getAttribute("path"); //$NON-NLS-1$
				if (mounts.containsKey(path)) {
					LOG.warn("Path " + path + " is mounted twice; " + element.getAttribute("class") + " is not mounted there"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					continue;
				}
				try {
					mounts.put(path, new Mount(host.instance(element), Boolean.parseBoolean(element.getAttribute("public")))); //$NON-NLS-1$
				} catch (CoreException | RuntimeException | LinkageError e) {
					LOG.error("Service " + element.getAttribute("class") + " for " + path + " could not be created", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
			}
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1); //$NON-NLS-1$
		while (path.endsWith("/")) { //$NON-NLS-1$
			path = path.substring(0, path.length() - 1);
		}
		for (Map.Entry<String, Mount> mount : mounts.entrySet()) {
			String mountPath = mount.getKey();
			// a path ending in /* serves only what lies below it (the collection itself may have its own service)
			boolean below = mountPath.endsWith("/*"); //$NON-NLS-1$
			if (below ? path.startsWith(mountPath.substring(0, mountPath.length() - 1))
					: path.equals(mountPath) || !mountPath.isEmpty() && path.startsWith(mountPath + '/')) {
				String rest = path.substring(mountPath.length() - (below ? 2 : 0));
				String userId = directory.authenticate(request);
				if (mount.getValue().service instanceof RestService) {
					// An OAuth Authorization header is left to the service (OAuthHelper checks it with the team server).
					String authorization = request.getHeader("Authorization"); //$NON-NLS-1$
					boolean oauth = authorization != null && authorization.startsWith("OAuth "); //$NON-NLS-1$
					serveRest((RestService) mount.getValue().service, oauth ? null : userId, request, response);
				} else if (userId == null && !mount.getValue().publicAccess) {
					response.setHeader("WWW-Authenticate", "Basic realm=\"Jazz\""); //$NON-NLS-1$ //$NON-NLS-2$
					response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				} else {
					RAW_SERVICE_USER.set(userId);
					try {
						((TeamRawService) mount.getValue().service).service(request.getMethod(), rest,
							new MountedRequest(request, mountPath, rest, userId), response);
					} finally {
						RAW_SERVICE_USER.remove();
					}
				}
				return;
			}
		}
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	/** The request as a raw service sees it: servlet path = its mount, path info = the rest, and the signed-in user. */
	static final class MountedRequest extends HttpServletRequestWrapper {
		private final String servletPath;
		private final String pathInfo;
		private final String userId;

		MountedRequest(HttpServletRequest request, String mountPath, String rest, String userId) {
			super(request);
			this.servletPath = mountPath.isEmpty() ? "" : '/' + mountPath; //$NON-NLS-1$
			this.pathInfo = rest.isEmpty() ? null : rest;
			this.userId = userId;
		}

		@Override
		public String getServletPath() {
			return servletPath;
		}

		@Override
		public String getPathInfo() {
			return pathInfo;
		}

		@Override
		public String getRemoteUser() {
			return userId;
		}

		@Override
		public Principal getUserPrincipal() {
			return userId == null ? null : () -> userId;
		}
	}

	/** The servlet request a REST service reads (e.g. a multipart upload): its body, already read, is read again. */
	static final class ReadBodyRequest extends HttpServletRequestWrapper {
		private final byte[] body;

		ReadBodyRequest(HttpServletRequest request, byte[] body) {
			super(request);
			this.body = body;
		}

		@Override
		public javax.servlet.ServletInputStream getInputStream() {
			final java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(body);
			return new javax.servlet.ServletInputStream() {
				@Override
				public int read() {
					return in.read();
				}

				@Override
				public int read(byte[] buffer, int offset, int length) {
					return in.read(buffer, offset, length);
				}

				@Override
				public boolean isFinished() {
					return in.available() == 0;
				}

				@Override
				public boolean isReady() {
					return true;
				}

				@Override
				public void setReadListener(javax.servlet.ReadListener listener) {
					throw new UnsupportedOperationException();
				}
			};
		}
	}

	private void serveRest(RestService service, String userId, HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
		String method = servletRequest.getMethod();
		StringBuffer uri = servletRequest.getRequestURL();
		if (servletRequest.getQueryString() != null) {
			uri.append('?').append(servletRequest.getQueryString());
		}
		byte[] body = IOUtils.toByteArray(servletRequest.getInputStream());
		HttpRequest request;
		if (body.length > 0 || "POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			BasicHttpEntityEnclosingRequest entityRequest = new BasicHttpEntityEnclosingRequest(method, uri.toString(), HttpVersion.HTTP_1_1);
			ByteArrayEntity entity = new ByteArrayEntity(body);
			entity.setContentType(servletRequest.getContentType());
			entityRequest.setEntity(entity);
			request = entityRequest;
		} else {
			request = new BasicHttpRequest(method, uri.toString(), HttpVersion.HTTP_1_1);
		}
		for (Enumeration<String> names = servletRequest.getHeaderNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			for (Enumeration<String> values = servletRequest.getHeaders(name); values.hasMoreElements();) {
				request.addHeader(name, values.nextElement());
			}
		}

		request.getParams().setParameter(RequestParams.SERVLET_REQUEST, new ReadBodyRequest(servletRequest, body));
		request.getParams().setParameter(RequestParams.SERVLET_RESPONSE, servletResponse);
		request.getParams().setParameter(RequestParams.PARAMETER_MAP, parameters(servletRequest, body));
		request.getParams().setParameter(RequestParams.PATH_INFO, servletRequest.getPathInfo() == null ? "/" : servletRequest.getPathInfo()); //$NON-NLS-1$
		request.getParams().setParameter(RequestParams.CONTEXT_PATH, servletRequest.getContextPath());
		request.getParams().setParameter(RequestParams.CONTEXT_ROOT_URI, uri.substring(0, uri.indexOf(servletRequest.getContextPath(), uri.indexOf("//") + 2)) + servletRequest.getContextPath()); //$NON-NLS-1$
		request.getParams().setParameter(RequestParams.HOST_INFO, new HttpHost(servletRequest.getServerName(), servletRequest.getServerPort(), servletRequest.getScheme()));
		request.getParams().setParameter(RequestParams.APP_STATIC_CONTEXT, host.getAppContext());
		request.getParams().setParameter(RequestParams.LOCALE, servletRequest.getLocale());
		if (userId != null) {
			request.getParams().setParameter(OAuthHelper.ACCESS_TOKEN_PARAM, directory.tokenFor(userId));
		}

		HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, HttpServletResponse.SC_OK, "OK"); //$NON-NLS-1$
		// a signed-in request's thread acts as its user: the user's token with the application's OAuth defaults
		BasicHttpContext context = new BasicHttpContext(userId == null ? null : OAuthContextUtil.getAppContext(host.getAppContext()));
		if (userId != null) {
			OAuthContextUtil.setOAuthAccessToken(context, directory.tokenFor(userId));
		}
		ThreadContext.set(context);
		try {
			if (!service.service(method, request, response)) {
				switch (method) {
					case "GET": service.doGet(request, response); break; //$NON-NLS-1$
					case "POST": service.doPost(request, response); break; //$NON-NLS-1$
					case "PUT": service.doPut(request, response); break; //$NON-NLS-1$
					case "DELETE": service.doDelete(request, response); break; //$NON-NLS-1$
					case "HEAD": service.doHead(request, response); break; //$NON-NLS-1$
					case "OPTIONS": service.doOptions(request, response); break; //$NON-NLS-1$
					case "TRACE": service.doTrace(request, response); break; //$NON-NLS-1$
					default: service.doOther(method, request, response);
				}
			}
		} catch (IOException | RuntimeException e) {
			// answered with the status an application error names (else 500) and its message
			LOG.error(method + ' ' + uri + " failed", e); //$NON-NLS-1$
			response.setStatusCode(e instanceof RmpsRuntimeException ? ((RmpsRuntimeException) e).getStatusCode() : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setEntity(new ByteArrayEntity(String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8),
					org.apache.http.entity.ContentType.create("text/plain", StandardCharsets.UTF_8))); //$NON-NLS-1$
		} finally {
			ThreadContext.set(null);
		}
		if (servletResponse.isCommitted()) {
			return;
		}
		copyResponse(response, servletResponse, "HEAD".equals(method)); //$NON-NLS-1$
	}

	/** Query parameters, and the parameters of a form body. */
	private static Map<String, String[]> parameters(HttpServletRequest servletRequest, byte[] body) {
		Map<String, List<String>> collected = new LinkedHashMap<String, List<String>>();
		add(collected, URLEncodedUtils.parse(servletRequest.getQueryString() == null ? "" : servletRequest.getQueryString(), StandardCharsets.UTF_8)); //$NON-NLS-1$
		String contentType = servletRequest.getContentType();
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) { //$NON-NLS-1$
			Charset charset = servletRequest.getCharacterEncoding() == null ? StandardCharsets.UTF_8 : Charset.forName(servletRequest.getCharacterEncoding());
			add(collected, URLEncodedUtils.parse(new String(body, charset), charset));
		}
		Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
		for (Map.Entry<String, List<String>> parameter : collected.entrySet()) {
			parameters.put(parameter.getKey(), parameter.getValue().toArray(new String[0]));
		}
		return Collections.unmodifiableMap(parameters);
	}

	private static void add(Map<String, List<String>> collected, List<NameValuePair> pairs) {
		for (NameValuePair pair : pairs) {
			collected.computeIfAbsent(pair.getName(), name -> new java.util.ArrayList<String>()).add(pair.getValue() == null ? "" : pair.getValue()); //$NON-NLS-1$
		}
	}

	@SuppressWarnings("deprecation")
	private static void copyResponse(HttpResponse response, HttpServletResponse servletResponse, boolean head) throws IOException {
		// the reason phrase a service set (e.g. the licence service's "Could not find license file ...") is kept
		servletResponse.setStatus(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
		for (Header header : response.getAllHeaders()) {
			String name = header.getName();
			if (!"Content-Length".equalsIgnoreCase(name) && !"Transfer-Encoding".equalsIgnoreCase(name)) { //$NON-NLS-1$ //$NON-NLS-2$
				servletResponse.addHeader(name, header.getValue());
			}
		}
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			return;
		}
		if (servletResponse.getContentType() == null && entity.getContentType() != null) {
			servletResponse.setContentType(entity.getContentType().getValue());
		}
		if (entity.getContentEncoding() != null && servletResponse.getHeader("Content-Encoding") == null && !"UTF-8".equalsIgnoreCase(entity.getContentEncoding().getValue())) { //$NON-NLS-1$ //$NON-NLS-2$
			servletResponse.setHeader("Content-Encoding", entity.getContentEncoding().getValue()); //$NON-NLS-1$
		}
		if (!head) {
			try (OutputStream out = servletResponse.getOutputStream()) {
				entity.writeTo(out);
			}
		}
	}
}
