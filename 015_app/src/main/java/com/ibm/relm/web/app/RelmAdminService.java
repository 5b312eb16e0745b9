package com.ibm.relm.web.app;

import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Raw service for the RELM administration pages. Every HTTP method is forwarded unchanged
 * to the /WEB-INF/admin resource.
 */
public class RelmAdminService extends TeamRawService implements IRelmAdminService {

	/**
	 * Forwards the HTTP POST request to /WEB-INF/admin.
	 */
	public void perform_POST(String uri, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		// The uri argument is not used; the forward target resolves the request on its own.
		forward(req, resp);
	}

	/**
	 * Forwards the HTTP GET request to /WEB-INF/admin.
	 */
	public void perform_GET(String uri, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		forward(req, resp);

	}

	/**
	 * Forwards the HTTP COPY request to /WEB-INF/admin.
	 */
	public void perform_COPY(String uri, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		forward(req, resp);

	}

	/**
	 * Forwards the HTTP DELETE request to /WEB-INF/admin.
	 */
	public void perform_DELETE(String uri, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		forward(req, resp);

	}

	/**
	 * Forwards the HTTP HEAD request to /WEB-INF/admin.
	 */
	public void perform_HEAD(String uri, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		forward(req, resp);

	}

	/**
	 * Forwards the HTTP LINK request to /WEB-INF/admin.
	 */
	public void perform_LINK(String uri, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		forward(req, resp);

	}

	/**
	 * Forwards the HTTP MOVE request to /WEB-INF/admin.
	 */
	public void perform_MOVE(String uri, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		forward(req, resp);

	}

	/**
	 * Forwards the HTTP OPTIONS request to /WEB-INF/admin.
	 */
	public void perform_OPTIONS(String uri, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		forward(req, resp);

	}

	/**
	 * Forwards a request with any other HTTP method to /WEB-INF/admin.
	 */
	public void perform_other(String method, String uri,
			HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		// The method name is not used either, so any other verb reaches the same target as the
		// named methods.
		forward(req, resp);

	}

	/**
	 * Forwards the HTTP PATCH request to /WEB-INF/admin.
	 */
	public void perform_PATCH(String uri, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		forward(req, resp);

	}

	/**
	 * Forwards the HTTP PUT request to /WEB-INF/admin.
	 */
	public void perform_PUT(String uri, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		forward(req, resp);

	}

	/**
	 * Forwards the HTTP TRACE request to /WEB-INF/admin.
	 */
	public void perform_TRACE(String uri, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		forward(req, resp);

	}

	/**
	 * Forwards the HTTP UNLINK request to /WEB-INF/admin.
	 */
	public void perform_UNLINK(String uri, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		forward(req, resp);

	}

	/**
	 * Forwards the WRAPPED request to /WEB-INF/admin.
	 */
	public void perform_WRAPPED(String uri, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		forward(req, resp);

	}

	/**
	 * Forwards the request to /WEB-INF/admin. Servlet and I/O failures are rethrown unchecked.
	 *
	 * @param req
	 *            the HTTP servlet request
	 * @param resp
	 *            the HTTP servlet response
	 */
	private void forward(final HttpServletRequest req,
			final HttpServletResponse resp) {
		try {

			// The path starts with '/', so it resolves against the context root rather than the
			// request path; resources under WEB-INF can be reached by forward but not by a direct
			// client request.
			final RequestDispatcher requestDispatcher = req.getRequestDispatcher("/WEB-INF/admin"); //$NON-NLS-1$
			// Forwarding needs a response that is not yet committed; buffered output is cleared
			// and the target writes the whole reply.
			requestDispatcher.forward(req, resp);

		} catch (final ServletException e) {
			// Wrapped unchecked because forward declares no checked exceptions, so callers see a
			// RuntimeException rather than the IOException the perform_ methods declare.
			throw new RuntimeException(e);
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}

}
