/*
 * Keeps an ordered list of resource service listeners and, around each resource request, calls
 * beforeRequest or afterRequest on every registered listener in registration order.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;

import java.util.ArrayList;
import java.util.List;

public class ResourceServiceListenerHandler
{
	//a list for storing the IResourceServiceListeners
	private List<IResourceServiceListener> listeners;

	public ResourceServiceListenerHandler()
	{
		listeners = new ArrayList<IResourceServiceListener>();
	}

	/**
	 * Duplicates are allowed, so a listener added twice is called twice; remove drops only one
	 * occurrence.
	 */
	void addResourceServiceListener(IResourceServiceListener listener)
	{
		listeners.add(listener);
	}

	void removeResourceServiceListener(IResourceServiceListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Calls {@link IResourceServiceListener#beforeRequest(AbstractResourceRequest)} on each registered
	 * {@link IResourceServiceListener}.
	 */
	void callResourceServiceListenersBeforeRequest(AbstractResourceRequest resourceRequest) throws ProductDefinitionException
	{
		// An exception from a listener propagates at once, so listeners registered after it are
		// not called for that request.
		for (IResourceServiceListener listener : listeners)
			listener.beforeRequest(resourceRequest);
	}
	
	/**
   * Calls {@link IResourceServiceListener#afterRequest(AbstractResourceRequest)} on each registered
   * {@link IResourceServiceListener}.
   */
	void callResourceServiceListenersAfterRequest(AbstractResourceRequest resourceRequest) throws ProductDefinitionException
	{
		for (IResourceServiceListener listener : listeners)
			listener.afterRequest(resourceRequest);
	}
}
