// Stand-in for the impact analysis host lookup: finds the host application's implementations through the extension registry.
package com.ibm.xtools.impactanalysis.hostintegration;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * A host bundle contributes to the extension point {@value #EXTENSION_POINT_ID} one element per service,
 * {@code <hostConfig class="..."/>} and {@code <hostStorageAreaManager class="..."/>}; the first contribution of
 * each is created once and kept.
 */
public class HostServices {

	public static final String EXTENSION_POINT_ID = "com.ibm.xtools.impactanalysis.hostintegration.hostServices"; //$NON-NLS-1$

	private static IHostConfig hostConfig;
	private static IHostStorageAreaManager hostStorageAreaManager;

	public static synchronized IHostConfig getHostConfig() {
		if (hostConfig == null) {
			hostConfig = (IHostConfig) create("hostConfig"); //$NON-NLS-1$
		}
		return hostConfig;
	}

	public static synchronized IHostStorageAreaManager getHostStorageAreaManager() {
		if (hostStorageAreaManager == null) {
			hostStorageAreaManager = (IHostStorageAreaManager) create("hostStorageAreaManager"); //$NON-NLS-1$
		}
		return hostStorageAreaManager;
	}

	private static Object create(String elementName) {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		if (registry != null) {
			for (IConfigurationElement element : registry.getConfigurationElementsFor(EXTENSION_POINT_ID)) {
				if (elementName.equals(element.getName())) {
					try {
						return element.createExecutableExtension("class"); //$NON-NLS-1$
					} catch (CoreException e) {
						throw new IllegalStateException("Cannot create the host's " + elementName, e); //$NON-NLS-1$
					}
				}
			}
		}
		throw new IllegalStateException("No host contributes a " + elementName + " to " + EXTENSION_POINT_ID); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
