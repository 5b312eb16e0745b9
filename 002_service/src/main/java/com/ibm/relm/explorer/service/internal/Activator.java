/*
 * OSGi bundle activator that keeps static references to itself and to the bundle context, and
 * tracks the OAuth implicit-key service while the bundle runs. start must run before
 * getOsgiService or the tracker accessors, because they use the context and the tracker it
 * creates. stop closes the tracker and clears the context. The tracker's customizer keeps one
 * service in a field: the first one added, replaced on its removal by whatever the tracker still
 * holds.
 */
package com.ibm.relm.explorer.service.internal;

import com.ibm.relm.explorer.service.view.config.RelmException;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator extends Plugin {
	
	private static BundleContext context;

	private ServiceTracker oauthImplicitKeyServiceTracker;
	private IOAuthImplicitKeyService oauthImplicitKeyService;
	private static Activator _instance;
	
	public static Activator getInstance() {
		return _instance;
	}
	
	public Activator() {
		// getInstance returns null until this constructor has run.
		_instance = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Stored statically so that getOsgiService and the customizer can read it without an
		// instance.
		Activator.context = context;
		
		openOAuthImplicitKeyServiceTracker();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		
		// The tracker is closed after super.stop, and then the static context is cleared.
		closeOAuthImplicitKeyServiceTracker();
		Activator.context = null;
		
	}
	
	private void closeOAuthImplicitKeyServiceTracker() {
		oauthImplicitKeyServiceTracker.close();
		oauthImplicitKeyServiceTracker = null;	
	}

	private ServiceTrackerCustomizer createOAuthImplicitKeyServiceTracker() {
		return new ServiceTrackerCustomizer() {
			public Object addingService(ServiceReference reference) {
				IOAuthImplicitKeyService service = (IOAuthImplicitKeyService) context.getService(reference);
				handleOAuthImplicitKeyServiceAdded(service);
				return service;
			}

			public void modifiedService(ServiceReference reference,
					Object service) {
			}

			public void removedService(ServiceReference reference,
					Object service) {
				IOAuthImplicitKeyService oauthImplicitKeyService = (IOAuthImplicitKeyService)service;
				handleOAuthImplicitKeyServiceRemoved(oauthImplicitKeyService);
				// Releases the use count taken by getService in addingService.
				context.ungetService(reference);
			}
		};
	}
	
	public IOAuthImplicitKeyService getOAuthImplicitKeyService(){
		return (IOAuthImplicitKeyService) oauthImplicitKeyServiceTracker.getService();
	}

	private void handleOAuthImplicitKeyServiceAdded(IOAuthImplicitKeyService service) {
		// Only the first service is kept; later ones are ignored while it is held.
		if (oauthImplicitKeyService != null)
			return;
		
		oauthImplicitKeyService = service;
	}

	private void handleOAuthImplicitKeyServiceRemoved(IOAuthImplicitKeyService service) {
		if (oauthImplicitKeyService != service)
			return;
		
		// Falls back to another service the tracker still holds, or null if none is left.
		oauthImplicitKeyService = getOAuthImplicitKeyService();
	}	

	private void openOAuthImplicitKeyServiceTracker() {
		String name = IOAuthImplicitKeyService.class.getName();
		ServiceTrackerCustomizer customizer = createOAuthImplicitKeyServiceTracker();
		oauthImplicitKeyServiceTracker = new ServiceTracker(context, name, customizer);
		oauthImplicitKeyServiceTracker.open();
	}
	
	public static <T> T getOsgiService(Class<T> serviceClass) throws RelmException {
		
		String serviceName = serviceClass.getName();
		
		ServiceReference serviceReference = null;
		Object serviceObject = null;
		
		// Only the reference the framework returns for the class name is tried. If there is none,
		// or its object is not an instance of serviceClass, RelmException is thrown.
		if( (serviceReference = context.getServiceReference(serviceName)) != null ) {
			try {
				serviceObject = context.getService(serviceReference);
				if( serviceClass.isInstance(serviceObject) )
					return (T)serviceObject;
			} finally {
				// The reference is released in the finally block, on the return path as well.
				context.ungetService(serviceReference);
			}
		}
		
		throw new RelmException();
		
	}
}
