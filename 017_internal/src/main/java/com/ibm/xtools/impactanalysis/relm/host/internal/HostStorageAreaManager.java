/*
 * Adapts the host storage-area interface to the static methods of RELMStorageAreaManager, passing
 * the dbid, storage area id and index-mapping flag through unchanged. Both registration methods
 * first convert IndexerKind to the RELM Indexer enum with one shared switch, so the two enums have
 * to stay in step.
 */
package com.ibm.xtools.impactanalysis.relm.host.internal;

import com.ibm.relm.frontservice.RELMStorageAreaManager;
import com.ibm.xtools.impactanalysis.hostintegration.IHostStorageAreaManager;
import com.ibm.xtools.impactanalysis.hostintegration.IndexerKind;

public class HostStorageAreaManager implements IHostStorageAreaManager {

	@Override
	public void registerPublicStorageArea(String dbid, String storageAreaId, boolean hasIndexMapping,
			IndexerKind indexer) {
		RELMStorageAreaManager.registerPublicStorageArea(dbid, storageAreaId, hasIndexMapping,
				toIndexerValue(indexer));
	}

	@Override
	public void registerPrivateStorageArea(String dbid, String storageAreaId, boolean hasIndexMapping,
			IndexerKind indexer) {
		RELMStorageAreaManager.registerPrivateStorageArea(dbid, storageAreaId, hasIndexMapping,
				toIndexerValue(indexer));
	}

	private RELMStorageAreaManager.Indexer toIndexerValue(IndexerKind indexer) {
		// A null indexer throws a NullPointerException at this switch, before anything is
		// registered.
		switch (indexer) {
		case none:
			return RELMStorageAreaManager.Indexer.none;
		case all:
			return RELMStorageAreaManager.Indexer.all;
		case rdf:
			return RELMStorageAreaManager.Indexer.rdf;
		case text:
			return RELMStorageAreaManager.Indexer.text;
		default:
			// An IndexerKind constant with no case above reaches this line, so it fails here
			// instead of being registered.
			throw new IllegalArgumentException("Unexpected IndexerKind: " + indexer);
		}
	}

	@Override
	public String getStorageAreaId(String serviceAreaName) {
		return RELMStorageAreaManager.getStorageAreaId(serviceAreaName);
	}

}
