/*
 * Shared string keys: names of SPARQL result variables and hit fields such as subject, graph and
 * score, three RDF namespace URIs, and a set of keys ending in _PROP.
 */
package com.ibm.relm.ple.service.search;

public interface HitConstants
{
    String TITLE = "title";
    String DC_TYPE = "dcType";
    String SHORT_TITLE = "shortTitle";
    String SHORT_ID = "shortId";
    String IDENTIFIER = "identifier";
    String LABEL = "label";
    String SUBJECT = "subject";
    String IS_DEFINED_BY = "isDefinedBy";
    String GRAPH = "graph";
    String SCORE = "score";
    String DESCRIPTION = "description";
    String UML_LONGNAME = "umlLongname";
    String CM_STATUS = "cmStatus";
    String MODIFIED = "modified";
    String CREATED = "created";
    String CONTRIBUTOR = "contributor";
    String CONTRIBUTOR_NAME = "contributorName";
    String DEPTH = "depth";
    String IS_VERSION_OF = "isVersionOf";
    String NAME = "name";
    String FOAF_NAME = "foafName";
    String FOAF_NICK = "foafNick";
    String FOAF_MBOX = "foafMbox";
    String IS_PART_OF = "isPartOf";

    /**
     * Each namespace ends in #, ready to have a local name appended.
     */
    String OSLC_CORE_NAMESPACE = "http://open-services.net/ns/core#";
    String OWL_NAMESPACE = "http://www.w3.org/2002/07/owl#";
    String LDP_NAMESPACE = "http://www.w3.org/ns/ldp#";

    /**
     * The _PROP keys form a separate group. LABEL_PROP has the same value as LABEL, "label".
     */
    String ICON_URL_PROP = "iconUrl";
    String TEXT_PROP = "text";
    String URI_PROP = "uri";
    String CONCEPT_URI_PROP = "conceptUri";
    String ARTIFACT_TYPE_PROP = "artifactType";
    String RDF_TYPE_PROP = "rdfType";
    String ENABLED_PROP = "enabled";
    String LABEL_PROP = "label";
    String VALUE_PROP = "value";
    String COUNT_PROP = "count";
}
