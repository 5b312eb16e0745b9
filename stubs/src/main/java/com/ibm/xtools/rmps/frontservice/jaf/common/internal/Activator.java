// Stand-in for the platform bundle's activator: finds OSGi services in the running framework through the system bundle.
package com.ibm.xtools.rmps.frontservice.jaf.common.internal;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Activator {

	private static final Activator DEFAULT = new Activator();

	public static Activator getDefault() {
		return DEFAULT;
	}

	/** @return a service registered under the class's name, or null when none is (or no framework runs) */
	public <T> T getOsgiService(Class<T> serviceClass) {
		BundleContext context = getBundleContext();
		if (context == null) {
			return null;
		}
		ServiceReference<T> reference = context.getServiceReference(serviceClass);
		return reference == null ? null : context.getService(reference);
	}

	private static BundleContext getBundleContext() {
		Bundle systemBundle;
		try {
			systemBundle = Platform.getBundle("org.eclipse.osgi"); //$NON-NLS-1$
		} catch (RuntimeException e) {
			return null;
		}
		return systemBundle == null ? null : systemBundle.getBundleContext();
	}
}
