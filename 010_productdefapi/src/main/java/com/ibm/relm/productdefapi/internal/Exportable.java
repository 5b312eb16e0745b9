package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ResourceCache;
import com.ibm.relm.productdefapi.Uri;

/**
 * Interface to be implemented by a resource class to indicate that the resource can be exported to and imported from
 * platform-neutral files or strings.
 */
public interface Exportable {

	/**
	 * Returns the Jena model for this resource to be exported.
	 * @return the Jena model for this resource.
	 */
	Model getExportModel() throws ProductDefinitionException;

	/**
	 * Returns the supplementary model for this resource, giving additional information about the resource for export 
	 * purposes.
	 * @param resourceCache a cache of resources, used when resolving relationships.
	 * @return an export supplementary model for this resource.
	 */
	Model getExportSupplementaryModel(ResourceCache resourceCache) throws ProductDefinitionException;

	/**
	 * Returns the URI to use as the frontside URI for this resource.
	 * @return a frontside URI for this resource.
	 */
	Uri getFrontsideUri();

	/**
	 * Returns a filename or filename fragment to use when exporting this resource as a file.
	 * @return a filename for this resource when exported.
	 */
	String getExportFilename() throws ProductDefinitionException;

}
