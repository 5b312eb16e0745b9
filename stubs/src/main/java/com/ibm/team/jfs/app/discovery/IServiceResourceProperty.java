// Stand-in for the application server's discovered service property: a property whose value is a resource.
package com.ibm.team.jfs.app.discovery;

import java.io.IOException;

public interface IServiceResourceProperty {

	/** @return the URI of the property's value */
	String getResourceURI() throws IOException;
}
