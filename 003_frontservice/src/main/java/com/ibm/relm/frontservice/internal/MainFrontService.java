package com.ibm.relm.frontservice.internal;

import com.ibm.team.jfs.app.RestService;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * The {@code MainFrontService} redirects requests to the internal web page.
 *
 * The output is a permanent redirect to the "web" path below the request URI.
 */
public class MainFrontService extends RestService
{

	@Override
	public void doGet(HttpRequest request, HttpResponse response) throws IOException
	{
		final String fullUri = request.getRequestLine().getUri();
		final int queryStart = fullUri.indexOf('?');
		final String requestUri = queryStart < 0 ? fullUri : fullUri.substring(0, queryStart);
		final String query = queryStart < 0 ? "" : fullUri.substring(queryStart); //$NON-NLS-1$

		String location = null;

		// Avoids a double slash: both "/app/" and "/app" redirect to "/app/web".
		if (requestUri.endsWith("/")) //$NON-NLS-1$
		{
			location = requestUri + "web" + query; //$NON-NLS-1$
		}
		else
		{
			location = requestUri + "/web" + query; //$NON-NLS-1$
		}

		response.setHeader("Location", location); //$NON-NLS-1$

		// Clients may cache a 301, so a changed target may not reach them.
		response.setStatusCode(HttpStatus.SC_MOVED_PERMANENTLY);

	}

}
