// Stand-in for the team services the application server serves inside every application (its rootservices, role
// assertion, user registry, registration and contributor synchronisation): the host mounts this raw service there and
// the stand-in team server answers.
package standin.jts;

import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JtsTeamServices extends TeamRawService {

	@Override
	public void perform_other(String method, String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = (request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo())).substring(1); //$NON-NLS-1$
		JtsServlet.getInstance().handle(path, request, response);
	}
}
