package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.ProductDefinitionInternalException;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Bundle Activator which saves the BundleContext (only while the bundle is running) so that it can
 * be used to look up OSGi services.
 */
public final class PdBundleActivator implements BundleActivator {
   /**
    * Static and shared by all callers. It is non-null only between start and stop, so lookups
    * outside that window fail.
    */
   private static BundleContext context;

   /**
    * Returns a reference to the OSGi service of the specified type.
    * 
    * @param <T> The service type.
    * @param serviceType The service type.
    * @return The service instance, never <code>null</code>.
    * @throws ProductDefinitionException If there is no bundle context or the service cannot be found.
    */
   public static <T> T getOsgiService(Class<T> serviceType) throws ProductDefinitionException {
      T resultService = null;
      if (context != null) {
         ServiceReference serviceReference;
         Object service;

         String serviceName = serviceType.getName();
         // A reference can exist while getService returns null or an object of another type. Both
         // cases leave resultService null and end in the failure below.
         if ((serviceReference = context.getServiceReference(serviceName)) != null) {
            try {
               if (serviceType.isInstance(service = context.getService(serviceReference))) {
                  resultService = serviceType.cast(service);
               }
            } finally {
               context.ungetService(serviceReference);
            }
         }
      } else {
         // A null context means this was called before start or after stop.
         throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG, "Missing bundle context"));
      }
      // Reached when there is no registered reference or the service has the wrong type. The
      // method therefore never returns null.
      if (resultService == null) {
         throw new ProductDefinitionInternalException(new PdError(ErrorDefinition.INTERNAL_ERROR_FOR_LOG,
               "Failed to get service: " + serviceType.getName()));
      }
      return resultService;
   }

   /*
    * Called when this bundle is started; saves the bundle context.
    */
   public void start(BundleContext ctx) throws Exception {
      context = ctx;
   }

   /*
    * Called when this bundle is stopped; clears the bundle context.
    */
   public void stop(BundleContext ctx) throws Exception {
      context = null;
   }

}
