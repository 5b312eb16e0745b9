package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.relm.productdefapi.RdfConstants;
import com.ibm.relm.productdefapi.StatementMatcher;
import com.ibm.relm.productdefapi.Uri;

/**
 * Matches any statement with a predicate that is a reserved predicate.
 */
class ReservedPredicateStatementMatcher implements StatementMatcher {

	@Override
	public boolean matches(Statement statement) {
		// The lookup uses the Uri form of the predicate, so set membership depends on Uri
		// equality.
		final Uri predicate = new Uri(statement.getPredicate().getURI());
		return RdfConstants.RESERVED_PREDICATES.contains(predicate);
	}

}
