// Stand-in for the application server's host comparison: whether two host names name the same machine.
package com.ibm.team.repository.common.transport;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class HostUtil {

	private HostUtil() {
	}

	/** @return whether the names are equal (ignoring case) or resolve to a common address */
	public static boolean hostsEquiv(String host1, String host2) {
		if (host1 == null || host2 == null) {
			return false;
		}
		if (host1.equalsIgnoreCase(host2)) {
			return true;
		}
		try {
			Set<InetAddress> addresses = new HashSet<InetAddress>(Arrays.asList(InetAddress.getAllByName(host1)));
			for (InetAddress address : InetAddress.getAllByName(host2)) {
				if (addresses.contains(address) || (address.isLoopbackAddress() && loopbackOnly(addresses))) {
					return true;
				}
			}
		} catch (UnknownHostException e) {
			return false;
		}
		return false;
	}

	private static boolean loopbackOnly(Set<InetAddress> addresses) {
		for (InetAddress address : addresses) {
			if (!address.isLoopbackAddress()) {
				return false;
			}
		}
		return true;
	}
}
