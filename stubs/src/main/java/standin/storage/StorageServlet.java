// Stand-in team server's storage as a servlet: the part of the stand-in team server that answers storage, change-set,
// bulk, query and search requests of signed-in users (mounted below the team server's root, or on its own).
package standin.storage;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import standin.jts.JtsServlet;

public class StorageServlet extends HttpServlet implements JtsServlet.Handler {

	private static final long serialVersionUID = 1L;
	private static StorageService running;

	private final transient StorageService storage;

	public StorageServlet(StorageService storage) {
		this.storage = storage;
	}

	/** Adds the storage services to the stand-in team server, below its root (the URLs its rootservices names). */
	public static synchronized StorageService addTo(JtsServlet jts) {
		StorageService storage = new StorageService(jts.getBase());
		StorageServlet servlet = new StorageServlet(storage);
		for (String segment : StorageService.SEGMENTS) {
			jts.addHandler(segment, servlet);
		}
		running = storage;
		return storage;
	}

	/** The storage of the running stand-in team server, or null before addTo. */
	public static synchronized StorageService getStorage() {
		return running;
	}

	@Override
	public void handle(String path, String userId, HttpServletRequest request, HttpServletResponse response) throws IOException {
		storage.handle(StorageRequest.of(path, userId, request)).writeTo(response, "HEAD".equalsIgnoreCase(request.getMethod())); //$NON-NLS-1$
	}

	/** Mounted on its own (path info = path below the server root): signs the user in with the team server's directory. */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String userId = JtsServlet.getInstance().getDirectory().authenticate(request);
		if (userId == null) {
			response.setHeader("WWW-Authenticate", "Basic realm=\"Jazz\""); //$NON-NLS-1$ //$NON-NLS-2$
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		handle(request.getPathInfo() == null ? "" : request.getPathInfo().substring(1), userId, request, response); //$NON-NLS-1$
	}
}
