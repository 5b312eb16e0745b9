/*
 * Answers GET by streaming the componentInfo file from the application's conf directory as the
 * response body, with its length left unknown (-1).
 */
package com.ibm.relm.explorer.service;

import com.ibm.relm.explorer.service.impl.ServiceBase;
import com.ibm.team.jfs.app.IAppStaticContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.InputStreamEntity;

public class UIComponentService extends ServiceBase {
	@Override
	public void doGet(HttpRequest request, HttpResponse response) throws IOException {
	    IAppStaticContext appContext = getAppStaticContext(request);
        File configDir = appContext.getAppContextConfigDir();
        // A missing or non-directory conf path raises IllegalStateException; a missing
        // componentInfo file makes the stream constructor throw FileNotFoundException.
        if (configDir==null || !configDir.exists() || !configDir.isDirectory())
        {
            throw new IllegalStateException("Application conf directory doesn't exist");
        }
		FileInputStream fin = new FileInputStream(configDir.getPath()+"/componentInfo");
		response.setEntity(new InputStreamEntity(fin, -1));
	}
}
