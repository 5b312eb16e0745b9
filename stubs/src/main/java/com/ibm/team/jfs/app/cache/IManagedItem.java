// Stand-in for the application server's managed cache item: told when the cache drops it.
package com.ibm.team.jfs.app.cache;

public interface IManagedItem {

	void expired();
}
