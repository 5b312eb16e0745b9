// Stand-in for the platform's resource id: names a stored resource by URI, or by id within a storage area.
package com.ibm.xtools.rmpx.common.resourceid;

import java.util.Objects;

public final class RmpxId {

	private final String uri;
	private final String id;
	private final String storageArea;

	public RmpxId(String uri, String id, String storageArea) {
		this.uri = uri;
		this.id = id;
		this.storageArea = storageArea;
	}

	public String uri() {
		return uri;
	}

	public String id() {
		return id;
	}

	public String storageArea() {
		return storageArea;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof RmpxId)) {
			return false;
		}
		RmpxId that = (RmpxId) other;
		return Objects.equals(uri, that.uri) && Objects.equals(id, that.id) && Objects.equals(storageArea, that.storageArea);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uri, id, storageArea);
	}

	@Override
	public String toString() {
		return uri != null ? uri : storageArea + '/' + id;
	}
}
