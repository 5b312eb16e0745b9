package com.ibm.relm.serverrename;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The activator class controls the plug-in life cycle
 *
 */
public final class ServerRenameBundleActivator implements BundleActivator {
    private static final Logger LOGGER = Logger.getLogger(ServerRenameBundleActivator.class);
    /**
     * Shared by all callers of getOsgiService; it is non-null only between start and stop.
     */
    private static BundleContext context;
    
    /**
     * Get a service which is published in OSGi.
     * 
     * @param serviceClass
     *            A class of the service which is desired.
     * @return The registered service matching <code>serviceClass</code>.
     * @throws IllegalStateException
     *             if the bundle is not started, no matching service is
     *             registered, or the service is not an instance of
     *             <code>serviceClass</code>.
     */
    public static <T> T getOsgiService(Class<T> serviceClass) {
        if(context == null) {
            throw new IllegalStateException("Missing bundle context");
        }
        
        String serviceName = serviceClass.getName();
        // Looks the service up by the class's name; if several are registered, OSGi returns the
        // one with the highest ranking.
        ServiceReference ref = context.getServiceReference(serviceName);
        
        if(ref == null) {
            throw new IllegalStateException("Could not get ServiceReference for "+serviceName);
        }
        
        // Can still be null if the service was unregistered after the reference was obtained.
        Object serviceObject = context.getService(ref);
        if(serviceObject == null) {
            throw new IllegalStateException("Could not get service for "+serviceName);
        }
        
        // A class with the same name from another class loader fails this check.
        if(!serviceClass.isInstance(serviceObject)) {
            throw new IllegalStateException("Service returned for "+serviceName+" is not an instance of that service class.");
        }
        
        T useService = (T) serviceObject;
        return useService;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext
     * )
     */
    @Override
    public void  start(BundleContext bundleContext) throws Exception {
    	LOGGER.trace("ServerRenameBundleActivator.start");
        context = bundleContext;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext bundleContext) throws Exception {
    	LOGGER.trace("ServerRenameBundleActivator.stop");
        // Later getOsgiService calls throw instead of using the context of a stopped bundle.
        context = null;
    }
}
