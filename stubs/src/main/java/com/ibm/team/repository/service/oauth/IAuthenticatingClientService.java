// Stand-in for the application server's authenticating client: sends a request to a friend server as the current user.
package com.ibm.team.repository.service.oauth;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IAuthenticatingClientService {

	/**
	 * Sends the request to the host, signed for the current user, and hands the response to the processor.
	 *
	 * @param followRedirects whether redirects are followed
	 */
	void send(HttpHost host, HttpRequest request, boolean followRedirects, IResponseProcessor processor) throws TeamRepositoryException;
}
