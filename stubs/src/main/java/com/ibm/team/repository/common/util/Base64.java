// Stand-in for the application server's base64 helper: encodes bytes as base64 (ASCII) bytes.
package com.ibm.team.repository.common.util;

public final class Base64 {

	private Base64() {
	}

	public static byte[] encode(byte[] bytes) {
		return java.util.Base64.getEncoder().encode(bytes);
	}

}
