// Stand-in for the application server's JPI mapping service: translates between stored resource ids (JPIs) and URLs.
package com.ibm.team.jfs.app.util.jpimapping;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IJPIMappingService {

	String jpiToUrl(String jpi) throws TeamRepositoryException;

	String urlToJpi(String url) throws TeamRepositoryException;

	/** @return whether any JPI differs from its URL */
	boolean hasMappings() throws TeamRepositoryException;
}
