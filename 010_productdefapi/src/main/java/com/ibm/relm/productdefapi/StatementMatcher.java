package com.ibm.relm.productdefapi;

import com.hp.hpl.jena.rdf.model.Statement;

/**
 * Interface for things that can evaluate if a Jena statement matches some criteria
 */
public interface StatementMatcher {

    /**
     * Checks whether a given statement matches the criteria
     * @param statement Statement to check
     * @return True if match
     */
    abstract public boolean matches( Statement statement );
}
