// Stand-in for the impact analysis host contract: the host application's storage area registry.
package com.ibm.xtools.impactanalysis.hostintegration;

public interface IHostStorageAreaManager {

	void registerPublicStorageArea(String label, String storageAreaName, boolean keepHistory, IndexerKind indexer);

	void registerPrivateStorageArea(String label, String storageAreaName, boolean keepHistory, IndexerKind indexer);

	String getStorageAreaId(String storageAreaName);
}
