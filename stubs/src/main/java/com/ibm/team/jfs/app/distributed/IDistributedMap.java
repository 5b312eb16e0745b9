// Stand-in for the application server's distributed map: a named map shared by every node.
package com.ibm.team.jfs.app.distributed;

public interface IDistributedMap<K, V, E extends Exception> {

	V get(K key) throws E;

	/** Puts the value under the key (a null value removes it); waitForReplication asks to return only once every node has it. */
	void replace(K key, V value, boolean waitForReplication) throws E;

	void remove(K key, boolean waitForReplication) throws E;
}
