// Stand-in for the application server's string key serializer: UTF-8 bytes.
package com.ibm.team.jfs.app.distributed;

import java.nio.charset.StandardCharsets;

public class StringKeySerializer implements IDistributedSerializer<String> {

	@Override
	public byte[] serialize(String key) {
		return key.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public String deserialize(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
