/*
 * Models a configuration, a concept resource built on a fresh empty RDF model that starts mutable
 * and never allows local dimensions.
 */
package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.RdfConstants;

public class ConfigurationResource extends AbstractConceptResource {
	static final String RESOURCE_NAME_PREFIX = "configuration_";

	ConfigurationResource() throws ProductDefinitionException {
		super(
				RdfConstants.PD_RDF_TYPE_CONFIGURATION,
				RdfConstants.PD_CONFIGURATION, 
				RdfConstants.PD_CONFIGURATION, 
				RESOURCE_NAME_PREFIX,
				ModelFactory.createDefaultModel());
		// The type statement, creator, creation and modification stamps are set here so a newly
		// constructed configuration is complete before it is stored.
		addStatementForObjectUri(RdfConstants.RDF_TYPE, RdfConstants.PD_RDF_TYPE_CONFIGURATION);
		setCreatorIfNotAlreadySet();
		setCreated();
		setModified();
		setImmutable(false);
	}

	@Override
	boolean areLocalDimensionsSupported() {
		return false;
	}

}
