package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.SparqlTerm;

/**
 * Class to handle when using variables within SPARQL queries.
 */
public class SparqlVariable implements SparqlTerm {

    private String variableName;

    public SparqlVariable(final String variableName) {

        this.variableName = variableName;
    }

    String getVariableName() {

        return variableName;
    }

    /* (non-Javadoc)
     * @see com.ibm.relm.productdefapi.SparqlTerm#asSparqlTerm()
     */
    @Override
    public String asSparqlTerm() {
        // For example, the name "resource" gives "?resource". The name is used as given.
        return new StringBuilder(String.valueOf('?')).append(variableName).toString();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return asSparqlTerm();
    }
}
