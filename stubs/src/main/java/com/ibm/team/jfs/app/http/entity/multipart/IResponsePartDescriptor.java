// Stand-in for the application server's multipart response part: gives the HTTP response one part holds.
package com.ibm.team.jfs.app.http.entity.multipart;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;

public interface IResponsePartDescriptor {

	HttpResponse getResponse() throws HttpException;
}
