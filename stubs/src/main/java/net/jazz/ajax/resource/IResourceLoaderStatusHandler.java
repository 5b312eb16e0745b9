// Stand-in for the web UI framework's status handler: may answer a web page request itself (e.g. with a redirect) before the page is served.
package net.jazz.ajax.resource;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IResourceLoaderStatusHandler {

	/** Returns true when the handler has answered the request. */
	boolean checkStatus(HttpServletRequest request, HttpServletResponse response);
}
