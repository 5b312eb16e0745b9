/*
 * Convenience constructors for a configuration version that can also set its title, given either
 * as a plain string or as an XmlLiteral.
 */
package com.ibm.relm.productdefapi;

import com.ibm.relm.productdefapi.internal.InternalConfigurationVersionResource;

public final class ConfigurationVersionResource extends InternalConfigurationVersionResource {

    public ConfigurationVersionResource() throws ProductDefinitionException {
        super();
    }

    public ConfigurationVersionResource(String title) throws ProductDefinitionException {
        // Chaining to the no-argument constructor runs the superclass setup before the title is
        // applied.
        this();
        setTitleString(title);
    }

    public ConfigurationVersionResource(XmlLiteral title) throws ProductDefinitionException {
        this();
        setTitle(title);
    }

}
