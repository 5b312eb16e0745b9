// Stand-in for the web UI framework's bootstrap properties: what the web page of an application is built from.
package net.jazz.ajax;

import java.util.Locale;

public abstract class AbstractBootstrapProperties {

	protected AbstractBootstrapProperties() {
	}

	/** The token the web page hands to the application; none unless the application names one. */
	public String getApplicationAuthToken() {
		return null;
	}

	public abstract String getDiscoveryServiceUrl(String contextPath);

	public abstract String getFrontsideUrl();

	public abstract String getApplicationName(Locale locale);

	public abstract String getApplicationDescription(Locale locale);

	public abstract String getApplicationIdentifier();

	public abstract String getApplicationVersion(Locale locale);

	public abstract String getApplicationIconUrl();
}
