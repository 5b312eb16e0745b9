// Stand-in for the application server's application-mode query: the mode is read from the application settings.
package com.ibm.team.jfs.app;

public final class AppModeUtil {

	/** Setting that marks the application as running in transition mode. */
	public static final String TRANSITION_MODE = "com.ibm.team.jfs.app.transitionMode"; //$NON-NLS-1$

	private AppModeUtil() {
	}

	public static boolean isTransitionModeApplication() {
		return Boolean.parseBoolean(ConfigUtil.getConfigurationPropertiesService().getString(TRANSITION_MODE));
	}
}
