/*
 * Shared string constants: the service's two context segments, the OSLC core and foundation
 * namespace URIs, content types for SPARQL results, XML and RDF/JSON, and an artifact element ID
 * key.
 */
package com.ibm.relm.le.service.internal;

public interface Constants {
    public static final String RELM_LE_CONTEXT = "relmle"; //$NON-NLS-1$
    public static final String SERVICE_CONTEXT = "le"; //$NON-NLS-1$ 
    public static final String NAMESPACE_OSLC_CORE = "http://open-services.net/ns/core#"; //$NON-NLS-1$
    /**
     * JFS builds every one of its vocabulary properties under this namespace.
     */
    public static final String NAMESPACE_JSF = "http://jazz.net/xmlns/foundation/1.0/"; //$NON-NLS-1$
    
    public final static String CT_SPARQL_RESULT_XML = "application/sparql-results+xml"; //$NON-NLS-1$
    public final static String CT_SPARQL_RESULT_JSON = "application/sparql-results+json"; //$NON-NLS-1$
    public final static String CT_SPARQL_RESULT_CSV = "text/csv"; //$NON-NLS-1$
    public final static String CT_APPLICATION_XML = "application/xml"; //$NON-NLS-1$
    public final static String CT_APPLICATION_RDF_JSON = "application/rdf+json"; //$NON-NLS-1$
    public static final String ARTIFACT_ELEMENT_ID="ArtifactElementID"; //$NON-NLS-1$
}
