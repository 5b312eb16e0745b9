// Stand-in for the application server's distributed value: one named value shared by every node.
package com.ibm.team.jfs.app.distributed;

public interface IDistributedValue<V, E extends Exception> {

	/** The current value, or null when none is set. */
	V get() throws E;

	/** Sets the value to update only when it currently equals expect (null meaning unset). */
	boolean compareAndSet(V expect, V update) throws E;

	/** Removes the value for every holder of the name. */
	void destroy() throws E;
}
