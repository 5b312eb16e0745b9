/*
 * Runs the plug-in life cycle. The constructor records the shared instance. start keeps the bundle
 * context in a static field, announces startup on the console and in RmpsLog, and registers a
 * listener that copies every Eclipse log status into RmpsLog. stop reverses this and clears both
 * statics last. Because getOsgiService reads that static context, it only works between start and
 * stop; at any other time it throws IllegalStateException.
 */
package com.ibm.relm.frontservice.internal;

import com.ibm.relm.frontservice.RmpsLog;
import com.ibm.relm.frontservice.nls.Messages;
import com.ibm.relm.frontservice.resourcemanager.internal.JfsResourceManager;
import com.ibm.xtools.rmps.frontservice.jaf.common.jfsclient.JfsSystemBasicClient;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends Plugin
{
	private static final RmpsLog LOG = RmpsLog.getLog(Activator.class);

	// The plug-in ID
	public static final String PLUGIN_ID = "com.ibm.relm.frontservice"; //$NON-NLS-1$

	// The shared instance
	private static Activator		instance;
	private static BundleContext	context;
	private ILogListener			logListener;

	/**
	 * The constructor
	 */
	public Activator()
	{
		// Set at construction rather than in start, so getInstance is non-null even before start
		// runs; stop sets it back to null.
		instance = this;
	}

	public static Activator getInstance()
	{
		return instance;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		// Stored after super.start so that getOsgiService, which is static, can reach the
		// registry.
		Activator.context = context;

		// Log startup to the console as well as the log.
		System.out.println(Messages.getServerString("Activator.ApplicationStarted")); //$NON-NLS-1$
		LOG.info(Messages.getServerString("Activator.ApplicationStarted")); //$NON-NLS-1$

		// The listener is kept in a field so that stop can remove exactly this instance.
		getLog().addLogListener(logListener = new ILogListener()
		{
			@Override
			public void logging(IStatus status, String plugin)
			{
				String sev = ""; //$NON-NLS-1$
				final int severity = status.getSeverity();
				switch (severity)
				{
					case IStatus.OK:
						sev = "OK"; //$NON-NLS-1$
						break;
					case IStatus.INFO:
						sev = "INFO"; //$NON-NLS-1$
						break;
					case IStatus.WARNING:
						sev = "WARNING"; //$NON-NLS-1$
						break;
					case IStatus.ERROR:
						sev = "ERROR"; //$NON-NLS-1$
						break;
					case IStatus.CANCEL:
						sev = "CANCEL"; //$NON-NLS-1$
						break;
					default:
						// Only the five single severity constants are mapped; any other value
						// throws from inside the listener.
						throw new IllegalArgumentException("Unexpected IStatus severity value: " + severity); //$NON-NLS-1$
				}

				if (LOG.isErrorEnabled())
				{
					// Every status, OK and INFO included, is written at error level, for example
					// "Eclipse WARNING <plugin>: <message>".
					LOG.error("Eclipse " + sev + " " + plugin + ": " + status.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					Throwable t = status.getException();
					if (t != null)
					{
						LOG.error(t, null);
					}
				}
			}

		});
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception
	{
		// Background threads and the system client are shut down before the listener is removed,
		// so failures logged during shutdown are still copied.
		JfsResourceManager.cleanUpRemainingThreads();
		JfsSystemBasicClient.shutdown();
		if (logListener != null)
		{
			getLog().removeLogListener(logListener);
			logListener = null;
		}
		super.stop(context);

		if (LOG.isInfoEnabled())
		{
			LOG.info(Messages.getServerString("Activator.ApplicationStopped")); //$NON-NLS-1$
		}

		instance = null;
		Activator.context = null;
	}

	/**
	 * Returns an OSGi service registered for the specified class, or null
	 * if no service is registered.
	 */
	public static <T> T getOsgiService(Class<T> serviceClass)
	{
		if (context == null)
		{
			throw new IllegalStateException("Missing bundle context"); //$NON-NLS-1$
		}

		String serviceName = serviceClass.getName();
		ServiceReference reference;
		Object service;
		if ((reference = context.getServiceReference(serviceName)) != null)
		{
			try
			{
				// A service that is not an instance of the requested class gives null;
				// ungetService in finally runs on every path, including after a successful cast.
				if (serviceClass.isInstance(service = context.getService(reference)))
				{
					return serviceClass.cast(service);
				}
			}
			finally
			{
				context.ungetService(reference);
			}
		}
		return null;
	}
}
