/*
 * Holds an RDF vocabulary of Jena properties in the foundation namespace taken from
 * Constants.NAMESPACE_JSF. Each property is created once when the class loads, so callers match
 * and query against shared instances.
 */
package com.ibm.relm.le.service.internal;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

public class JFS {
    /**
     * Taken from Constants so both places name the same namespace.
     */
    public static final String uri = Constants.NAMESPACE_JSF;

    /**
     * returns the URI for this schema
     * 
     * @return the URI for this schema
     */
    public static String getURI() {
        return uri;
    }

    public static Property anchor = ResourceFactory.createProperty(uri,
            "anchor"); //$NON-NLS-1$

    public static Property appId = ResourceFactory.createProperty(uri,
            "appId"); //$NON-NLS-1$

    public static Property etag = ResourceFactory.createProperty(uri,
            "etag"); //$NON-NLS-1$

    public static Property index = ResourceFactory.createProperty(uri,
            "index"); //$NON-NLS-1$
    
    public static Property namespace = ResourceFactory.createProperty(uri,
            "namespace"); //$NON-NLS-1$
    
    public static Property object = ResourceFactory.createProperty(uri,
            "object"); //$NON-NLS-1$

    public static Property resourceContext = ResourceFactory.createProperty(uri,
            "resourceContext"); //$NON-NLS-1$

    public static Property resourceContextId = ResourceFactory.createProperty(uri,
            "resourceContextId"); //$NON-NLS-1$
    
    public static Property resourceLocation = ResourceFactory.createProperty(uri,
            "resourceLocation"); //$NON-NLS-1$
}
