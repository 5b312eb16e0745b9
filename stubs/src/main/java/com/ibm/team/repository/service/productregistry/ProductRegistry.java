// Stand-in for the application server's product registry: the application's version (its front service bundle's version) and the team server versions it works with (the same major.minor release).
package com.ibm.team.repository.service.productregistry;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public final class ProductRegistry {

	/** The bundle whose version is the application's version. */
	public static final String APPLICATION_BUNDLE = "com.ibm.relm.frontservice"; //$NON-NLS-1$

	private ProductRegistry() {
	}

	/** @return the application's version, or null when the bundle is not installed */
	public static String getApplicationVersion() {
		Version version = applicationBundleVersion();
		return version == null ? null : version.toString();
	}

	/** @return version prefixes (major.minor) a team server must match; empty when the application's version is unknown */
	public static String[] getRequiredJtsVersions() {
		Version version = applicationBundleVersion();
		return version == null ? new String[0] : new String[] { version.getMajor() + "." + version.getMinor() }; //$NON-NLS-1$
	}

	private static Version applicationBundleVersion() {
		try {
			Bundle bundle = Platform.getBundle(APPLICATION_BUNDLE);
			return bundle == null ? null : bundle.getVersion();
		} catch (RuntimeException notRunning) {
			return null;
		}
	}
}
