/*
 * Serves license jar files over HTTP GET: the last of exactly three path segments is mapped to a
 * jar name, read from the bundle's /licenses/ folder and streamed back, or answered with 400 or
 * 404.
 */
package com.ibm.relm.license.internal;

import com.ibm.team.jfs.app.RestService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicStatusLine;

public class RELMLicenseService extends RestService
{
	//Enumeration of keys that can be requested
	private static final Map<String, String> NAME_TO_LICENSE_FILE = new HashMap<String, String>();
	static {
		// Keys are the path segment clients send; values get ".jar" appended before lookup.
		NAME_TO_LICENSE_FILE.put("functional", "RELM_Internal");
		
		NAME_TO_LICENSE_FILE.put("relmUser", "RELM_User_Trial");
	}
	
	@Override
	public void doGet(HttpRequest request, HttpResponse response) throws IOException
	{
		String uri = request.getRequestLine().getUri();
		URI parsedURI = URI.create(uri);

		String pathInfo = parsedURI.getPath();
		// The leading slash is dropped so "/x/y/relmUser" splits into three segments with the key
		// at index 2; any other count leaves the response untouched.
		String[] pathSegments = pathInfo.substring(1).split("/");

		if(pathSegments.length == 3)
		{
			String licensekeyName = pathSegments[2];
			String licenseFileName = NAME_TO_LICENSE_FILE.get(licensekeyName);
			if(licenseFileName == null)
			{
				//Build response to indicate unknown resource
				response.setStatusLine(new BasicStatusLine(HttpVersion.HTTP_1_1, 400, "License " + licensekeyName + " is not recognized."));
			}
			else 
			{
				licenseFileName = licenseFileName + ".jar";
				// A null stream means the bundle has no such entry, answered with 404 below.
				InputStream is = getLicense(licenseFileName);
				if(is != null){
					//Build response entity
					InputStreamEntity entity = new InputStreamEntity(is, -1);
					entity.setContentType("application/java-archive");
					response.setEntity(entity);
				}
				else{
					//Build response to indicate unknown resource
					response.setStatusLine(new BasicStatusLine(HttpVersion.HTTP_1_1, 404, "Could not find license file " + licenseFileName + "."));
				}
			}
		}
	}
	
	private InputStream getLicense(String licenseFileName) throws IOException
	{
		URL is = Activator.getDefault().getBundle().getEntry("/licenses/" + licenseFileName);
		if(is != null)
			return is.openStream();
		return null;
	}
}
