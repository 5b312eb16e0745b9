// Stand-in for the application server's cache storage contract: a store of keyed items with expiry dates.
package com.ibm.team.jfs.app.cache;

import java.sql.Date;

public interface ICacheProvider {

	Object get(String key);

	void set(String key, Object item, Date expiration);

	Object remove(String key);

	long getDefaultTimeoutMillis();

	void purgeAllItems();

	int size();
}
