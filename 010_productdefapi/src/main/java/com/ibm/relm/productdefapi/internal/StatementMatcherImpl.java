package com.ibm.relm.productdefapi.internal;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.relm.productdefapi.ErrorDefinition;
import com.ibm.relm.productdefapi.PdError;
import com.ibm.relm.productdefapi.StatementMatcher;
import com.ibm.relm.productdefapi.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Filter that specifies statements to match when searching for statements.
 */
public class StatementMatcherImpl implements StatementMatcher {

    /**
     * String that matches any URI.
     */
    static final String MATCH_ANY = "*";

    /**
     * String that matches any blank node.
     */
    static final String MATCH_BLANK_NODE = "_";

    /**
     * These can be set to MATCH_ANY to make the matching on that component
     * less strict.
     */

    private final String matchSubject;

    private final String matchPredicate;

    /**
     * Constructor.
     * 
     * @param matchSubject
     *            The string to use for matching the subject. This is a string
     *            URI that matches exactly, a match any or a match blank node.
     * @param matchPredicate
     *            The string to use for matching the predicate. This is a string
     *            URI that matches exactly or a match any.
     */
    public StatementMatcherImpl(final String matchSubject, final String matchPredicate) {
        if (matchSubject == null) {
            throw new NullPointerException("null matchSubject");
        }
        if (matchPredicate == null) {
            throw new NullPointerException("null matchPredicate");
        }

        // Values are stored as given. matches and equals compare exact strings, so shorthand must
        // be expanded before construction, as readStatementMatchersFromProperty does.
        this.matchSubject = matchSubject;
        this.matchPredicate = matchPredicate;
    }

    /**
     * Constructor to have full control.
     * 
     * @param matchSubject
     *            The URI to use for matching the subject.
     * @param matchPredicate
     *            The URI to use for matching the predicate.
     */
    public StatementMatcherImpl(final Uri matchSubject, final Uri matchPredicate) {

        // Both values come from URIs, so this form always matches exactly and never gives
        // MATCH_ANY or MATCH_BLANK_NODE.
        this(matchSubject.asUriString(), matchPredicate.asUriString());
    }

    /**
     * Constructor to have full control.
     * 
     * @param matchSubject
     *            The string to use for matching the subject. This is a string
     *            URI that matches exactly, a match any or a match blank node.
     * @param matchPredicate
     *            The URI to use for matching the predicate.
     */
    public StatementMatcherImpl(final String matchSubject, final Uri matchPredicate) {

        this(matchSubject, matchPredicate.asUriString());
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ibm.relm.productdefapi.StatementMatcher#matches(com.hp.hpl.jena.rdf
     * .model.Statement)
     */
    @Override
    public boolean matches(final Statement statement) {

        final Resource subject = statement.getSubject();

        // Check the subject matching criteria specified.
        if (matchSubject.equals(MATCH_BLANK_NODE)) {

            if (!subject.isAnon()) {
                return false;
            }

        } else if (matchSubject.equals(MATCH_ANY)) {

            // Continue; MATCH_ANY means there is no check.

        } else if (subject.isAnon() || !matchSubject.equals(subject.getURI())) {

            return false;

        }

        // Check predicate matching criteria specified.
        final Property predicate = statement.getPredicate();
        // The predicate has no blank-node option, so "_" here is compared as a literal URI string.
        if (!matchPredicate.equals(MATCH_ANY) && !matchPredicate.equals(predicate.getURI())) {
            return false;
        }

        return true;

    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {

        return new StringBuilder("StatementMatcher(").append(matchSubject).append(',').append(
                matchPredicate).append(')').toString();

    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object otherObject) {

        if (otherObject instanceof StatementMatcherImpl) {

            final StatementMatcherImpl otherMatcher = (StatementMatcherImpl) otherObject;
            if (matchSubject.equals(otherMatcher.matchSubject)
                    && matchPredicate.equals(otherMatcher.matchPredicate)) {
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {

        // Uses the same two fields as equals, so equal matchers hash equally. For example, subject
        // "a" (97) and predicate "b" (98) give 97 * 13 + 98 = 1359.
        return (matchSubject.hashCode() * 13) + matchPredicate.hashCode();

    }

    /**
     * Read a list of pipe separated statement matchers from the specified
     * property and return them as a list.
     * 
     * @param propertyName
     *            The name of the property.
     * @return The list of statement matchers or the empty list if none.
     */
    static List<StatementMatcher> readStatementMatchersFromProperty(final String propertyName) {

        final String propertyValue =
                ProductDefinitionProperties.getInstance().getProperty(propertyName);
        // An absent property gives an empty list rather than null.
        if (propertyValue == null) {

            return Collections.emptyList();

        }

        final List<StatementMatcher> statementMatchers = new ArrayList<>();

        // StringTokenizer skips empty tokens, so "||" or a trailing "|" adds nothing.
        final StringTokenizer tokenizer = new StringTokenizer(propertyValue, "|");
        while (tokenizer.hasMoreTokens()) {

            final String token = tokenizer.nextToken();
            // split drops trailing empty strings, so "x," is read as the single value "x". ",p"
            // gives an empty subject with predicate "p". Tokens with more than two parts are
            // skipped without logging.
            final String[] parts = token.split(",");
            if (parts.length > 2) {

                continue;

            }

            String subjectUri;
            String predicateUri;
            if (parts.length == 1) {

                // A single value is taken as the predicate with an empty subject.
                subjectUri = "";
                predicateUri = parts[0];

            } else {

                subjectUri = parts[0];
                predicateUri = parts[1];

            }

            /*
             * Translate shorthand values into full URIs so that equal
             * statement matchers compare equal.
             */
            try {

                // Empty and wildcard values are kept as they are; only the rest go through
                // getUriFromValue.
                if (!subjectUri.isEmpty() && !subjectUri.equals(MATCH_ANY)
                        && !subjectUri.equals(MATCH_BLANK_NODE)) {
                    subjectUri =
                            ProductDefinitionProperties.getUriFromValue(subjectUri).asUriString();
                }

                if (!predicateUri.isEmpty() && !predicateUri.equals(MATCH_ANY)) {
                    predicateUri =
                            ProductDefinitionProperties.getUriFromValue(predicateUri).asUriString();
                }

                statementMatchers.add(new StatementMatcherImpl(subjectUri, predicateUri));

            } catch (final IllegalArgumentException e) {

                // A rejected token is logged with the whole property value and skipped, and the
                // remaining tokens are still read.
                new PdError(ErrorDefinition.INVALID_PROPERTY_VALUE, Arrays.asList(propertyName,
                        propertyValue)).log();

            }

        }

        return statementMatchers;

    }

}
