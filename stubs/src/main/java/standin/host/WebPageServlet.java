// Stand-in for the web UI framework's application page (the forward target of the application's web and admin raw
// services): runs the page's status handler, then writes a plain HTML page from the application's bootstrap properties.
package standin.host;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jazz.ajax.AbstractBootstrapProperties;
import net.jazz.ajax.resource.IResourceLoaderStatusHandler;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class WebPageServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final String path;
	private final AbstractBootstrapProperties properties;
	private final IResourceLoaderStatusHandler statusHandler;

	WebPageServlet(IConfigurationElement page) throws CoreException {
		this.path = page.getAttribute("path"); //$NON-NLS-1$
		this.properties = (AbstractBootstrapProperties) page.createExecutableExtension("bootstrapProperties"); //$NON-NLS-1$
		this.statusHandler = page.getAttribute("statusHandler") == null ? null //$NON-NLS-1$
			: (IResourceLoaderStatusHandler) page.createExecutableExtension("statusHandler"); //$NON-NLS-1$
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (request.getDispatcherType() != DispatcherType.FORWARD) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		if (statusHandler != null && statusHandler.checkStatus(request, response)) {
			return;
		}
		Locale locale = request.getLocale();
		String discovery;
		try {
			discovery = properties.getDiscoveryServiceUrl(request.getContextPath());
		} catch (RuntimeException e) {
			discovery = null;
		}
		response.setContentType("text/html;charset=UTF-8"); //$NON-NLS-1$
		PrintWriter out = response.getWriter();
		out.println("<!DOCTYPE html>"); //$NON-NLS-1$
		out.println("<html lang=\"" + locale.getLanguage() + "\"><head><meta charset=\"UTF-8\">"); //$NON-NLS-1$ //$NON-NLS-2$
		out.println("<title>" + escape(properties.getApplicationName(locale)) + "</title>"); //$NON-NLS-1$ //$NON-NLS-2$
		if (properties.getApplicationIconUrl() != null) {
			out.println("<link rel=\"icon\" href=\"" + escape(properties.getApplicationIconUrl()) + "\">"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		out.println("</head><body data-page=\"" + escape(path) + "\">"); //$NON-NLS-1$ //$NON-NLS-2$
		out.println("<h1>" + escape(properties.getApplicationName(locale)) + "</h1>"); //$NON-NLS-1$ //$NON-NLS-2$
		out.println("<p>" + escape(properties.getApplicationDescription(locale)) + "</p>"); //$NON-NLS-1$ //$NON-NLS-2$
		out.println("<dl>"); //$NON-NLS-1$
		row(out, "applicationIdentifier", properties.getApplicationIdentifier()); //$NON-NLS-1$
		row(out, "applicationVersion", properties.getApplicationVersion(locale)); //$NON-NLS-1$
		row(out, "frontsideUrl", properties.getFrontsideUrl()); //$NON-NLS-1$
		row(out, "discoveryServiceUrl", discovery); //$NON-NLS-1$
		row(out, "applicationAuthToken", properties.getApplicationAuthToken()); //$NON-NLS-1$
		row(out, "user", request.getRemoteUser()); //$NON-NLS-1$
		out.println("</dl>"); //$NON-NLS-1$
		out.println("</body></html>"); //$NON-NLS-1$
	}

	private static void row(PrintWriter out, String name, String value) {
		out.println("<dt>" + name + "</dt><dd id=\"" + name + "\">" + escape(value) + "</dd>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
	}
}
