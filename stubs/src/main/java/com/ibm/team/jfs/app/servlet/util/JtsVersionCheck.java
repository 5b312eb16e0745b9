// Stand-in for the application server's team server version check: reads the version the team server's rootservices names (jfs:version) and compares it with the versions the application needs.
package com.ibm.team.jfs.app.servlet.util;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;

public final class JtsVersionCheck {

	private JtsVersionCheck() {
	}

	/**
	 * @param jtsRootUrl the team server's root URL (its rootservices is below it)
	 * @param discoveryServiceUrl the team server's discovery service (unused here)
	 * @param requiredVersions version prefixes of which the team server's version must start with one; none means any
	 * @param reportedVersion the version the team server reported itself, used when its rootservices names none
	 * @return null when the version is acceptable, else the error text
	 */
	public static String fetchAndCheckValidJtsVersion(String jtsRootUrl, String discoveryServiceUrl, Object requiredVersions,
			String reportedVersion) {
		String[] required = requiredVersions instanceof String[] ? (String[]) requiredVersions
				: requiredVersions == null ? new String[0] : new String[] { requiredVersions.toString() };
		if (required.length == 0) {
			return null;
		}
		if (jtsRootUrl == null) {
			return "No team server URL was given."; //$NON-NLS-1$
		}
		String rootServicesUrl = (jtsRootUrl.endsWith("/") ? jtsRootUrl : jtsRootUrl + '/') + "rootservices"; //$NON-NLS-1$ //$NON-NLS-2$
		RootServicesUtil rootServices = RootServicesUtil.instance(rootServicesUrl);
		if (rootServices == null) {
			return "The team server at " + jtsRootUrl + " cannot be reached."; //$NON-NLS-1$ //$NON-NLS-2$
		}
		String version = rootServices.getService(RootServicesUtil.JFS_NAMESPACE, "version"); //$NON-NLS-1$
		if (version == null) {
			version = reportedVersion;
		}
		if (version == null) {
			return "The version of the team server at " + jtsRootUrl + " is not known."; //$NON-NLS-1$ //$NON-NLS-2$
		}
		for (String prefix : required) {
			if (version.equals(prefix) || version.startsWith(prefix + '.')) {
				return null;
			}
		}
		return "The team server at " + jtsRootUrl + " has version " + version //$NON-NLS-1$ //$NON-NLS-2$
				+ "; this application needs version " + String.join(" or ", required) + '.'; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
