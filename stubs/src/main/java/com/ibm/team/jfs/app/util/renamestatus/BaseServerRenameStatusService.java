// Stand-in for the application server's server-rename status service: on GET, lets the app set up its JPI mapping and answers whether it maps anything.
package com.ibm.team.jfs.app.util.renamestatus;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

import com.ibm.team.jfs.app.RestService;
import com.ibm.team.jfs.app.util.jpimapping.IJPIMappingService;
import com.ibm.team.json.JSONObject;

public abstract class BaseServerRenameStatusService extends RestService {

	protected BaseServerRenameStatusService() {
		super();
	}

	/** @return the JPI mapping service the app uses during a server rename */
	public abstract IJPIMappingService initializeServerRename(HttpRequest request) throws Exception;

	@SuppressWarnings("unchecked")
	@Override
	public void doGet(HttpRequest request, HttpResponse response) throws IOException {
		JSONObject status = new JSONObject();
		try {
			IJPIMappingService mapping = initializeServerRename(request);
			status.put("initialized", Boolean.valueOf(mapping != null)); //$NON-NLS-1$
			status.put("hasMappings", Boolean.valueOf(mapping != null && mapping.hasMappings())); //$NON-NLS-1$
			response.setStatusCode(HttpStatus.SC_OK);
		} catch (Exception e) {
			status.put("initialized", Boolean.FALSE); //$NON-NLS-1$
			status.put("error", String.valueOf(e.getMessage())); //$NON-NLS-1$
			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
		}
		response.setEntity(new StringEntity(status.toString(), ContentType.APPLICATION_JSON));
	}
}
