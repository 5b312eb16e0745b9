// Stand-in for the application server's RDF JPI mapping service: converts the resource URIs of a model between JPIs and URLs.
package com.ibm.team.repository.service.mapping.resource.format;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.jfs.app.resource.format.IRdfJPIMappingService.MappingDirection;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IRdfJPIMappingService {

	/**
	 * @param baseUri base of relative URIs, or null
	 * @param inPlace whether the model itself is changed
	 */
	void convertRdfModel(Model model, MappingDirection direction, String baseUri, boolean inPlace) throws TeamRepositoryException;
}
