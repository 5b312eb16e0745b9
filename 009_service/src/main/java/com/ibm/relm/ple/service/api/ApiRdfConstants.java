/*
 * Holds the RDF namespace prefixes and the property names built from them. Each property joins one
 * prefix with a local name, for example PROPERTY_NAME is dcterms:title.
 */
package com.ibm.relm.ple.service.api;

import com.ibm.relm.productdefapi.Qname;
import com.ibm.relm.productdefapi.Uri;

public final class ApiRdfConstants
{
    public static final String PREFIX_DCTERMS = "dcterms";
    public static final String PREFIX_RDF = "rdf";
    public static final String PREFIX_OSLC_CONFIG = "oslc_config";
    public static final String PREFIX_PD = "pd";
    public static final String PREFIX_PD_EXT = "pd_ext";
    
    /**
     * Built from the prefix constants so the property prefixes always match the declared ones.
     */
    public static final Uri PROPERTY_NAME = new Qname(PREFIX_DCTERMS, "title");
    public static final Uri PROPERTY_CONFIGURATION = new Qname( PREFIX_PD, "configuration" );
    public static final Uri PROPERTY_CONFIGURATION_VERSION_ID = new Qname( PREFIX_OSLC_CONFIG, "versionId" );
    public static final Uri PROPERTY_PROJECT_ID = new Qname( PREFIX_DCTERMS, "identifier" );
    public static final Uri PROPERTY_PROJECT_ARCHIVED = new Qname( PREFIX_PD_EXT, "archived" );
}
