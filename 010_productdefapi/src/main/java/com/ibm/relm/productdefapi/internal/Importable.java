package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;

/**
 * Interface to be implemented by a resource class to indicate that the resource can be imported from 
 * platform-neutral files or strings. Note that this interface is meant to only be used internally
 * by this package. 
 */
interface Importable {

	/**
	 * Gets the identifier
	 * @return the identifier.
	 */
	String getIdentifier() throws ProductDefinitionException;

	/**
	 * Updates the references of the importable object from its export supplementary model.
	 * 
	 * @param resourceId
	 *            the name of the resource that this importable object represents, used in error reports.
	 * @param exportSoloModel
	 *            the export supplementary model for the importable object.
	 * @throws ProductDefinitionException 
	 */
	void updateReferencesFromExportSupplementaryModel(String resourceId, Model exportSoloModel) throws ProductDefinitionException;

	/**
	 * Checks if all the defined references of the importable object exist in the resource cache.
	 * 
	 * @param resourceCache
	 *            - the resource cache of resources that are currently available.
	 * @throws ProductDefinitionException
	 */
	void checkForImportCompleteness(ResourceCache resourceCache) throws ProductDefinitionException;
}
