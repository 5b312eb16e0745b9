// Stand-in for the application server's UUID: a random UUID written as '_' and 22 URL-safe base64 characters.
package com.ibm.team.repository.common;

import java.nio.ByteBuffer;
import java.util.Base64;

public final class UUID {

	private final String uuidValue;

	private UUID(String uuidValue) {
		this.uuidValue = uuidValue;
	}

	/** @return a new random UUID */
	public static UUID generate() {
		java.util.UUID random = java.util.UUID.randomUUID();
		ByteBuffer bytes = ByteBuffer.allocate(16);
		bytes.putLong(random.getMostSignificantBits()).putLong(random.getLeastSignificantBits());
		return new UUID('_' + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.array()));
	}

	public String getUuidValue() {
		return uuidValue;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof UUID && ((UUID) other).uuidValue.equals(uuidValue);
	}

	@Override
	public int hashCode() {
		return uuidValue.hashCode();
	}

	@Override
	public String toString() {
		return uuidValue;
	}
}
