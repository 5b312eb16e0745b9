// Stand-in for the application server's proxy (/<context>/proxy?uri=...): fetches the given URI as the signed-in user
// through the authenticating client and answers with that server's status, headers and body.
package standin.host;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;

public class ProxyService extends TeamRawService {

	@Override
	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String target = request.getParameter("uri"); //$NON-NLS-1$
		if (target == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No uri parameter"); //$NON-NLS-1$
			return;
		}
		HttpGet get = new HttpGet(target);
		if (request.getHeader("Accept") != null) { //$NON-NLS-1$
			get.setHeader("Accept", request.getHeader("Accept")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			getService(IAuthenticatingClientService.class).send(URIUtils.extractHost(get.getURI()), get, true, answer -> {
				response.setStatus(answer.getStatusLine().getStatusCode());
				for (Header header : answer.getAllHeaders()) {
					if (!"Content-Length".equalsIgnoreCase(header.getName()) && !"Transfer-Encoding".equalsIgnoreCase(header.getName())) { //$NON-NLS-1$ //$NON-NLS-2$
						response.addHeader(header.getName(), header.getValue());
					}
				}
				if (answer.getEntity() != null) {
					try (OutputStream out = response.getOutputStream()) {
						answer.getEntity().writeTo(out);
					}
				}
			});
		} catch (TeamRepositoryException e) {
			throw new IOException(e);
		}
	}
}
