// Stand-in for the JDK's javax.activity.InvalidActivityException (removed after Java 8): a remote exception for an invalid activity context.
package javax.activity;

import java.rmi.RemoteException;

public class InvalidActivityException extends RemoteException {

	private static final long serialVersionUID = 1L;

	public InvalidActivityException() {
		super();
	}
}
