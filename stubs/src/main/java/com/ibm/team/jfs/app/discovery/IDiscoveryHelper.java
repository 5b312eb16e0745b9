// Stand-in for the application server's discovery helper: reads the services a discovery document lists.
package com.ibm.team.jfs.app.discovery;

import java.io.IOException;

public interface IDiscoveryHelper {

	/** @return the resources of the given rdf:type in the discovery document */
	IServiceResource[] getServices(String typeUri, DiscoveryRequestParams params) throws IOException;

	/** @return the values of the property over all resources of the given rdf:type */
	String[] getPropertyValues(String typeUri, String propertyUri, DiscoveryRequestParams params) throws IOException;
}
