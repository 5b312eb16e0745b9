/*
 * Drives ServerRenameBundleActivator's start and stop with proxy bundle contexts to check when
 * getOsgiService hands out a service and which message it refuses with. The activator keeps its
 * context in a static field. The test therefore saves that field by reflection and restores it in
 * finally, so the running host's context survives the test.
 */
package com.ibm.relm.serverrename;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class ServerRenameBundleActivatorTest {

	/** A bundle context whose services are registered under their class names as the given object (null: none). */
	private static BundleContext context(Object service) {
		// Every method of the reference proxy returns null; only whether a reference is returned
		// matters.
		ServiceReference<?> reference = (ServiceReference<?>) Proxy.newProxyInstance(ServiceReference.class.getClassLoader(),
				new Class<?>[] { ServiceReference.class }, (proxy, method, arguments) -> null);
		// Only getServiceReference and getService give answers. With a null service the reference
		// lookup returns null as well, which is the "no reference" case.
		return (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(), new Class<?>[] { BundleContext.class },
				(proxy, method, arguments) -> "getServiceReference".equals(method.getName()) ? (service == null ? null : reference)
						: "getService".equals(method.getName()) ? service : null);
	}

	/**
	 * Returns the message of the IllegalStateException thrown by getOsgiService, and fails the
	 * test if a service is returned instead.
	 */
	private static String refusal(Class<?> serviceClass) {
		try {
			ServerRenameBundleActivator.getOsgiService(serviceClass);
			fail("The service " + serviceClass + " was given");
			return null;
		} catch (IllegalStateException e) {
			return e.getMessage();
		}
	}

	@Test
	public void aServiceIsGivenOnlyWhileStartedRegisteredAndOfTheAskedClass() throws Exception {
		Field field = ServerRenameBundleActivator.class.getDeclaredField("context");
		field.setAccessible(true);
		Object hostContext = field.get(null);
		ServerRenameBundleActivator activator = new ServerRenameBundleActivator();
		try {
			activator.start(context("a text"));
			assertEquals("a text", ServerRenameBundleActivator.getOsgiService(CharSequence.class));
			// A String is a CharSequence but not a Runnable, so the same registered object is
			// given for one class and refused for the other.
			assertEquals("Service returned for java.lang.Runnable is not an instance of that service class.", refusal(Runnable.class));

			activator.start(context(null));
			assertEquals("Could not get ServiceReference for java.lang.Runnable", refusal(Runnable.class));

			// After stop, the lookup fails on the missing context before any reference is asked
			// for.
			activator.stop(context(null));
			assertEquals("Missing bundle context", refusal(Runnable.class));
		} finally {
			field.set(null, hostContext);
		}
	}
}
