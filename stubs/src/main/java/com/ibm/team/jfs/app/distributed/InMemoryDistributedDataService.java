// Stand-in for the application server's distributed data service on a single node: the shared maps and values live in this JVM, stored serialized.
package com.ibm.team.jfs.app.distributed;

import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryDistributedDataService implements IDistributedDataService {

	private final Map<String, Map<ByteBuffer, byte[]>> maps = new ConcurrentHashMap<String, Map<ByteBuffer, byte[]>>();
	private final Map<String, byte[]> values = new ConcurrentHashMap<String, byte[]>();

	@Override
	public String humanReadableNodeId() {
		return ManagementFactory.getRuntimeMXBean().getName();
	}

	@Override
	public <K, V> IDistributedMap<K, V, DistributedOperationException> getMap(String name, final IDistributedSerializer<K> keySerializer,
			final IDistributedSerializer<V> valueSerializer) {
		final Map<ByteBuffer, byte[]> map = maps.computeIfAbsent(name, n -> new ConcurrentHashMap<ByteBuffer, byte[]>());
		return new IDistributedMap<K, V, DistributedOperationException>() {
			@Override
			public V get(K key) {
				byte[] value = map.get(ByteBuffer.wrap(keySerializer.serialize(key)));
				return value == null ? null : valueSerializer.deserialize(value);
			}

			// waitForReplication is ignored here and in remove below. The maps live only in this
			// JVM, so each call returns at once, whereas the interface describes waiting until
			// every node has the change.
			@Override
			public void replace(K key, V value, boolean waitForReplication) {
				if (value == null) {
					remove(key, waitForReplication);
				} else {
					map.put(ByteBuffer.wrap(keySerializer.serialize(key)), valueSerializer.serialize(value));
				}
			}

			@Override
			public void remove(K key, boolean waitForReplication) {
				map.remove(ByteBuffer.wrap(keySerializer.serialize(key)));
			}
		};
	}

	@Override
	public <V> IDistributedValue<V, DistributedOperationException> getValueHolder(final String name,
			final IDistributedSerializer<V> valueSerializer) {
		return new IDistributedValue<V, DistributedOperationException>() {
			@Override
			public V get() {
				byte[] value = values.get(name);
				return value == null ? null : valueSerializer.deserialize(value);
			}

			@Override
			public boolean compareAndSet(V expect, V update) {
				synchronized (values) {
					byte[] current = values.get(name);
					byte[] expected = expect == null ? null : valueSerializer.serialize(expect);
					if (!Arrays.equals(current, expected)) {
						return false;
					}
					if (update == null) {
						values.remove(name);
					} else {
						values.put(name, valueSerializer.serialize(update));
					}
					return true;
				}
			}

			@Override
			public void destroy() {
				values.remove(name);
			}
		};
	}
}
