// Stand-in for the application server's rename verification URL provider: on GET, answers the app's home URL to check after a server rename.
package com.ibm.team.jfs.app.util.renameurlprovider;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

import com.ibm.team.jfs.app.RestService;
import com.ibm.team.json.JSONObject;

public abstract class BaseRenameVerificationURLProviderService extends RestService {

	protected BaseRenameVerificationURLProviderService() {
		super();
	}

	/** @return the home URL of the app in front of the server, or null when not known */
	public abstract String getFrontingAppHomeUrl();

	@SuppressWarnings("unchecked")
	@Override
	public void doGet(HttpRequest request, HttpResponse response) throws IOException {
		String url = getFrontingAppHomeUrl();
		if (url == null) {
			setError(response, HttpStatus.SC_SERVICE_UNAVAILABLE, "The application is not configured"); //$NON-NLS-1$
			return;
		}
		JSONObject answer = new JSONObject();
		answer.put("frontingAppHomeUrl", url); //$NON-NLS-1$
		response.setStatusCode(HttpStatus.SC_OK);
		response.setEntity(new StringEntity(answer.toString(), ContentType.APPLICATION_JSON));
	}
}
