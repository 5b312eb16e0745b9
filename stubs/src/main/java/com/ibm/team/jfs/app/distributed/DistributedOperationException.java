// Stand-in for the application server's distributed data failure.
package com.ibm.team.jfs.app.distributed;

public class DistributedOperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public DistributedOperationException(String message) {
		super(message);
	}
}
