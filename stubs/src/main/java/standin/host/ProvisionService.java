// Stand-in for the application server's provisioning report (/<context>/provision): answers, one a line, the bundles
// the host has installed with their versions and states.
package standin.host;

import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class ProvisionService extends TeamRawService {

	@Override
	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		StringBuilder text = new StringBuilder();
		for (Bundle bundle : Platform.getBundle("org.eclipse.osgi").getBundleContext().getBundles()) { //$NON-NLS-1$
			text.append(bundle.getSymbolicName()).append(' ').append(bundle.getVersion())
				.append(bundle.getState() == Bundle.ACTIVE ? " active" : " not active").append('\n'); //$NON-NLS-1$ //$NON-NLS-2$
		}
		response.setContentType("text/plain;charset=UTF-8"); //$NON-NLS-1$
		response.getWriter().write(text.toString());
	}
}
