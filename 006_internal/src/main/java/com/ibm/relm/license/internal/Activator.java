package com.ibm.relm.license.internal;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator implements BundleActivator
{
	// The shared instance, set while the bundle is started
	private static Activator plugin;

	private Bundle bundle;

	public void start(BundleContext context) throws Exception
	{
		bundle = context.getBundle();
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception
	{
		plugin = null;
		bundle = null;
	}

	/**
	 * @return the bundle of this plug-in, whose entries hold the licence files
	 */
	public Bundle getBundle()
	{
		return bundle;
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault()
	{
		return plugin;
	}
}
