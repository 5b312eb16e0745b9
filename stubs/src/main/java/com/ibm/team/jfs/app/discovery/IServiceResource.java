// Stand-in for the application server's discovered service: a resource of a discovery document and its properties.
package com.ibm.team.jfs.app.discovery;

import java.io.IOException;

public interface IServiceResource {

	/** @return the values (URIs or literal text) of the property; empty when it has none */
	String[] getPropertyValues(String propertyUri) throws IOException;

	/** @return the property, or null when the resource does not have it */
	IServiceResourceProperty getProperty(String propertyUri) throws IOException;
}
