// Stand-in for the application server's RDF JPI mapping contract: the directions in which resource URIs in a model are converted.
package com.ibm.team.jfs.app.resource.format;

public interface IRdfJPIMappingService {

	enum MappingDirection {
		TO_URL, TO_JPI
	}
}
