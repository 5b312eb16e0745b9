/*
 * Builds a map from accept type to renderer by creating each class registered under the
 * productRenderer extension point in the Eclipse extension registry, so callers can pick a
 * renderer by a request's accept type.
 */
package com.ibm.relm.ple.render;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class ProductRendererDiscovery {
  
  private static final Logger log = Logger.getLogger(ProductRendererDiscovery.class);
  public static final String NAMESPACE = "com.ibm.relm.ple.render";
  public static final String PRODUCT_RENDERER_ID = "productRenderer";
  
  public static Map<String, IProductRenderer> getProductRenderers() {
    IExtensionRegistry reg = Platform.getExtensionRegistry();
    IExtensionPoint point = reg.getExtensionPoint(NAMESPACE, PRODUCT_RENDERER_ID);
    // You may have the extension point not being loaded.. thats ok
    if (point == null) {
      return Collections.emptyMap();
    }
    IExtension[] exts = point.getExtensions();
    // The initial capacity is the extension count, but one extension may contribute several
    // configuration elements.
    Map<String, IProductRenderer> result = new HashMap<String, IProductRenderer>(exts.length);
    for (IExtension ext: exts) {
      IConfigurationElement[] configs = ext.getConfigurationElements();
      for (IConfigurationElement config: configs) {
        try {
          IProductRenderer renderer = (IProductRenderer)config.createExecutableExtension("class");
          // A later renderer with the same accept type replaces an earlier one, so which one is
          // kept depends on registry order.
          result.put(renderer.getAcceptType(), renderer);
        } catch (CoreException ex) {
          // An element that fails to load is logged at debug level and skipped, so the other
          // renderers still load.
          log.debug("Failed to load product renderer for config: "+config.getName(), ex);
        }
      }
    }
    return result;    
  }
  
}
