// Stand-in for the application server's response callback: handles the response of an authenticated request.
package com.ibm.team.repository.service.oauth;

import java.io.IOException;

import org.apache.http.HttpResponse;

public interface IResponseProcessor {

	void processResponse(HttpResponse response) throws IOException;
}
