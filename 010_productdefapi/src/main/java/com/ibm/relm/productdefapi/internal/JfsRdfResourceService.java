package com.ibm.relm.productdefapi.internal;

/**
 * JFS storage area service whose resources are RDF, sent and received as RDF/XML.
 */
public class JfsRdfResourceService<T extends AbstractResource> extends JfsResourceService<T> {

	JfsRdfResourceService(String serviceName, StorageArea storageArea, IResourceFactory<T> resourceFactory,
			IBulkOperationsService bulkOperationsService, StorageCache storageCache) {
		super(serviceName, storageArea, "application/rdf+xml", resourceFactory, bulkOperationsService, storageCache);
	}

}
