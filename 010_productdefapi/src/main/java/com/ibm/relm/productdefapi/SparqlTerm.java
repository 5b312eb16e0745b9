package com.ibm.relm.productdefapi;

/** Something that can be unambiguously represented in a SPARQL query */
public interface SparqlTerm {

    /** String used to represent this term unambiguously in SPARQL query */
    public String asSparqlTerm();
}
