// Stand-in for the application server's boolean value serializer: one byte, 1 for true and 0 for false.
package com.ibm.team.jfs.app.distributed;

public class BooleanValueSerializer implements IDistributedSerializer<Boolean> {

	@Override
	public byte[] serialize(Boolean value) {
		return new byte[] { (byte) (value.booleanValue() ? 1 : 0) };
	}

	@Override
	public Boolean deserialize(byte[] bytes) {
		return Boolean.valueOf(bytes[0] != 0);
	}
}
