// Stand-in for the application server's OSGi service registry access: finds a registered service by its interface.
package com.ibm.team.repository.common.transport.internal.registry;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;

public final class OsgiServicesManager {

	public static final OsgiServicesManager INSTANCE = new OsgiServicesManager();

	private OsgiServicesManager() {
	}

	/** @return the service registered under the interface's name */
	public Object getServiceByClass(Class<?> serviceInterface) throws TeamServiceRegistryException {
		BundleContext context = systemContext();
		ServiceReference<?> reference = context == null ? null : context.getServiceReference(serviceInterface.getName());
		Object service = reference == null ? null : context.getService(reference);
		if (service == null) {
			throw new TeamServiceRegistryException("No service registered for " + serviceInterface.getName()); //$NON-NLS-1$
		}
		return service;
	}

	/** @return the system bundle's context of the running framework, or null when none runs */
	private static BundleContext systemContext() {
		try {
			Bundle bundle = Platform.getBundle(Constants.SYSTEM_BUNDLE_SYMBOLICNAME);
			if (bundle == null) {
				bundle = Platform.getBundle("org.eclipse.osgi"); //$NON-NLS-1$
			}
			return bundle == null ? null : bundle.getBundleContext();
		} catch (RuntimeException notRunning) {
			return null;
		}
	}
}
