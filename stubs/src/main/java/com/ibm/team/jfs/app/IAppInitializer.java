// Stand-in for the application server's initializer hook: the host calls init once at start-up, before any request.
package com.ibm.team.jfs.app;

import java.io.IOException;

import org.apache.http.params.HttpParams;

public interface IAppInitializer {

	void init(HttpParams params, IAppStaticContext context) throws InitializationException, IOException;
}
