package com.ibm.relm.le.service.internal;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

public class LE {
    public static final String uri = "http://relm.ibm.com/ae/"; //$NON-NLS-1$

    /**
     * returns the URI for this schema
     * 
     * @return the URI for this schema
     */
    public static String getURI() {
        return uri;
    }
    /**
     * Written as full URIs instead of being built from uri, but they share its prefix, so they sit
     * in the same namespace.
     */
    public static final Resource artifactElement = ResourceFactory.createResource("http://relm.ibm.com/ae/ArtifactElement");  //$NON-NLS-1$
    public static final Resource folder = ResourceFactory.createResource("http://relm.ibm.com/ae/Folder");  //$NON-NLS-1$
    public static final Property sparqlTemplate = ResourceFactory.createProperty(uri, "sparqlTemplate"); //$NON-NLS-1$
    /**
     * Added to a folder resource once for each child whose creation answered 201 with a Location
     * header; the value is that location.
     */
    public static final Property child = ResourceFactory.createProperty(uri, "child"); //$NON-NLS-1$
    public static final Property variable = ResourceFactory.createProperty(uri, "variable"); //$NON-NLS-1$
    public static final Property parameter = ResourceFactory.createProperty(uri, "parameter"); //$NON-NLS-1$
    public static final Property property = ResourceFactory.createProperty(uri, "property"); //$NON-NLS-1$
    public static final Property name = ResourceFactory.createProperty(uri, "name"); //$NON-NLS-1$
    public static final Property value = ResourceFactory.createProperty(uri, "value"); //$NON-NLS-1$
    public static final Property linkTo = ResourceFactory.createProperty(uri, "linkTo"); //$NON-NLS-1$
    public static final Property contextId = ResourceFactory.createProperty(uri, "contextId"); //$NON-NLS-1$
    public static final Property parameterClass = ResourceFactory.createProperty(uri, "parameterClass"); //$NON-NLS-1$
}
