// Stand-in for the application server's distributed data service: named maps and values shared by the server nodes.
package com.ibm.team.jfs.app.distributed;

public interface IDistributedDataService {

	String humanReadableNodeId();

	<K, V> IDistributedMap<K, V, DistributedOperationException> getMap(String name, IDistributedSerializer<K> keySerializer,
			IDistributedSerializer<V> valueSerializer) throws DistributedOperationException;

	<V> IDistributedValue<V, DistributedOperationException> getValueHolder(String name, IDistributedSerializer<V> valueSerializer)
			throws DistributedOperationException;
}
