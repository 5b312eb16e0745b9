package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.relm.productdefapi.StatementMatcher;
import com.ibm.relm.productdefapi.Uri;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** 
 * Represents a comparison of two models.
 * <p>
 * The set of triples that: 
 * <ul>
 * <li> are added </li>
 * <li> have their values changed </li>
 * <li> are removed </li>
 * </ul>
 * to obtain a new
 * model from the oldModel.*/
public class ModelComparison {

	/**
	 * Statements are grouped by subject and predicate. A changed triple records only the new
	 * value; the old value does not appear in any set.
	 */
	private Set<Triple> addedTriples = new HashSet<Triple>();
	private Set<Triple> changedTriples = new HashSet<Triple>();
	private Set<Triple> removedTriples = new HashSet<Triple>();
	
	/**
	 * Constructor
	 * 
	 * @param originalModel
	 *        The "before" model
	 * @param newModel
	 *        The "after" model
	 * @param ignoretSatermetMatchers
	 *        Statements that match these statement matchers will be ignored in
	 *        the comparison
	 * @param nonSingletonPredicates
	 *        A collection of predicates for relationships between subject and object that are
	 *        not singletons
	 */
	public ModelComparison(final Model originalModel, final Model newModel, 
			final Collection<StatementMatcher> ignoretSatermetMatchers, final Collection<Uri> nonSingletonPredicates) {
		// Get the statements that are not to be ignored.
		final Map<StatementKey, Set<Statement>> originalModelMap = getStatementMap(
				getNonIgnoredStatements(originalModel, ignoretSatermetMatchers));
		final Map<StatementKey, Set<Statement>> modifiedModelMap = getStatementMap(
				getNonIgnoredStatements(newModel, ignoretSatermetMatchers));
		
		// Work out which properties have been removed or changed
		final Iterator<Map.Entry<StatementKey, Set<Statement>>> originalIterator = originalModelMap.entrySet().iterator();
		while (originalIterator.hasNext()) {
			final Map.Entry<StatementKey, Set<Statement>> element = originalIterator.next();
			final Set<Statement> originalModelStatements = element.getValue();
			final Set<Statement> modifiedModelStatements = modifiedModelMap.get(element.getKey());
			
			final Uri predicate = element.getKey().getPredicate();
			
			// A subject and predicate pair missing from the new model means all of its statements
			// were removed.
			if (modifiedModelStatements == null) {
				// The triple was removed
				removedTriples.addAll(getTriples(originalModelStatements));
			} else {
				// Set difference is used whenever the predicate may hold several values or either
				// side holds other than one value. With original {s p "a"} and new {s p "b"}, a
				// singleton p gives changed = {s p "b"}. If p is listed as non-singleton, the
				// result is instead removed = {s p "a"} and added = {s p "b"}.
				if (nonSingletonPredicates.contains(predicate) ||
					originalModelStatements.size() != 1 || modifiedModelStatements.size() != 1) {
					// either the predicate is a non-singleton, or one or both
					// of the sets of statements has other than exactly 1:
					Set<Statement> originalNotRemainingStatements = new HashSet<Statement>(originalModelStatements);
					originalNotRemainingStatements.removeAll(modifiedModelStatements);
					
					Set<Statement> modifiedOnlyStatements = new HashSet<Statement>(modifiedModelStatements);
					modifiedOnlyStatements.removeAll(originalModelStatements);
					
					removedTriples.addAll(getTriples(originalNotRemainingStatements));
					addedTriples.addAll(getTriples(modifiedOnlyStatements));
				} else {
					// one statement in each: if they are different, then the
					// value was changed:
					final Statement originalModelStatement = originalModelStatements.iterator().next();
					final Statement modifiedModelStatement = modifiedModelStatements.iterator().next();

					// Statement equality includes the object, so the same subject and predicate
					// with a different object counts as a change.
					if (!originalModelStatement.equals(modifiedModelStatement)) {
						changedTriples.add(modifiedModelStatement.asTriple());
					}
				}
			}
		}

		// Work out which triples have been added
		final Iterator<Map.Entry<StatementKey, Set<Statement>>> modifiedIterator = modifiedModelMap.entrySet().iterator();
		while (modifiedIterator.hasNext()) {
			final Map.Entry<StatementKey, Set<Statement>> element = modifiedIterator.next();
			
			final Set<Statement> originalModelStatements = originalModelMap.get(element.getKey());
			// Pairs present in both models were already handled in the first loop; only pairs new
			// to the modified model are added here.
			if (originalModelStatements == null) {
				final Set<Statement> modifiedModelStatements = element.getValue();
				addedTriples.addAll(getTriples(modifiedModelStatements));
			}
		}
	}
	
	/**
	 * The same matchers are applied to both models, so an ignored statement never shows up as
	 * added, changed or removed.
	 */
	private Set<Statement> getNonIgnoredStatements(final Model model,
			final Collection<StatementMatcher> ignoreStatementMatchers) {
		final Set<Statement> statements = new HashSet<Statement>();
		
		for (final StmtIterator iterator = model.listStatements(); iterator.hasNext();) {
			final Statement statement = iterator.next();
			if (!matches(statement, ignoreStatementMatchers)) {
				statements.add(statement);
			}
		}
			
		return statements;
	}

	private Map<StatementKey, Set<Statement>> getStatementMap(final Collection<Statement> statements) {
		final Map<StatementKey, Set<Statement>> statementMap = new HashMap<StatementKey, Set<Statement>>();
		
		for (final Statement statement : statements) {
			StatementKey statementKey = new StatementKey(statement);
			Set<Statement> statementsForKey = statementMap.get(statementKey);
			if (statementsForKey == null) {
				statementsForKey = new HashSet<Statement>();
				statementMap.put(statementKey, statementsForKey);
			}
			statementsForKey.add(statement);
		}
		
		return statementMap;
	}

	private Set<Triple> getTriples(final Collection<Statement> statements) {
		final Set<Triple> triples = new HashSet<Triple>();
		
		for (final Statement statement : statements) {
			triples.add(statement.asTriple());
		}
		
		return triples;
	}
	
	public Set<Triple> getAddedTriples() {
		return Collections.unmodifiableSet(addedTriples);
	}

	public Set<Triple> getChangedTriples() {
		return Collections.unmodifiableSet(changedTriples);
	}

	public Set<Triple> getRemovedTriples() {
		return Collections.unmodifiableSet(removedTriples);
	}

	public boolean isEmpty() {
		if (addedTriples.isEmpty() && removedTriples.isEmpty() && changedTriples.isEmpty()) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public String toString() {
		return "modelComparison(\n"
				+ "    added=" + addedTriples.toString() + ",\n"
				+ "    changed=" + changedTriples.toString() + ",\n"
				+ "    removed=" + removedTriples.toString() + ")";
	}
	
	/***************************************************************************
	 * Utility for matching a statement against a collection of matchers
	 */

	public static boolean matches(final Statement statement, final Collection<StatementMatcher> matchers) {
		for (final StatementMatcher matcher : matchers) {
			if (matcher.matches(statement)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Wraps a statement to try to implement equality with use like this:
	 * <ul>
	 * <li> Will consider subject and predicate
	 * </ul> */
	private static class StatementKey {
		private Statement statement;
		
		StatementKey(final Statement statement) {
			this.statement = statement;
		}

		/**
		 * The result is compared with nonSingletonPredicates through Uri equality.
		 */
		Uri getPredicate() {
			return new Uri(statement.getPredicate().getURI());
		}
		
		@Override
		public boolean equals(final Object other) {
			// Note: This does NOT distinguish between literal types
			if (other instanceof StatementKey) {
				final Statement otherStatement = ((StatementKey)other).statement;
				if (statement.getSubject().equals(otherStatement.getSubject()) &&
					statement.getPredicate().equals(otherStatement.getPredicate())) {
					return true;
				}
			}
			return false;
		}

		@Override
		public int hashCode() {
			return statement.getSubject().hashCode() * 83 +
					statement.getPredicate().hashCode();
		}
		
		@Override
		public String toString() {
			return "StatementKey(" + statement.getSubject().toString() +
					',' + statement.getPredicate().toString() + ')';
		}
	}
}
