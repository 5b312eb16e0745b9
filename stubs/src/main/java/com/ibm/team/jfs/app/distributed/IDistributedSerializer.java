// Stand-in for the application server's distributed data serializer: turns keys or values into the bytes the nodes share.
package com.ibm.team.jfs.app.distributed;

public interface IDistributedSerializer<T> {

	byte[] serialize(T object);

	T deserialize(byte[] bytes);
}
