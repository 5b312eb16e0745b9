/*
 * Evaluates a parsed condition tree against configuration variables by walking it as a Visitor
 * that returns Booleans. Comparison nodes look up the named variable and convert its text to the
 * literal's type: Double, Long or Boolean. Any other literal type, or a failed conversion, falls
 * back to comparing strings. An absent variable makes every comparison true, while an absent bare
 * boolean parameter is false. And and Or evaluate the left branch first and skip the right one
 * once the result is settled.
 */
package com.ibm.relm.ple.service.rtc.variability;

import com.ibm.relm.ple.service.nls.Messages;
import com.ibm.relm.ple.service.rtc.variability.expression.ast.Node;
import com.ibm.relm.ple.service.rtc.variability.expression.ast.Visitor;
import com.ibm.relm.util.New;
import com.ibm.team.jfs.app.util.nls.NLS;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Evaluates a condition expression against a map of configuration variables.
 */
 class ExpressionLanguageVisitor implements Visitor<Boolean> {
    private static final Logger log = Logger.getLogger(ExpressionLanguageVisitor.class);

    /** The map of configuration parameter names to values */
    private final Map<String, String> parameters;

    /**
     * @param parameters The map of configuration parameter names to values.
     */
    ExpressionLanguageVisitor(Map<String, String> parameters) {
        // The visitor reads from its own map built from the given parameters, and one visitor is
        // created per test call.
        this.parameters = New.hashMap(parameters);
    }

    @Override
    public Boolean visitEquals(String paramName, Object expectedValue) {
        String actualValue = this.parameters.get(paramName);
        // An unset variable satisfies the comparison, so a condition on a variable the
        // configuration does not define evaluates to true.
        return (actualValue == null) ? true : compare(actualValue, expectedValue) == 0;
    }

    private static Double asDouble(Object value) {
        if (value instanceof Double) {
            return (Double) value;
        }
        // Any value that is not a Double is cast to String; text such as "abc" makes
        // Double.valueOf throw NumberFormatException, which compare catches.
        return Double.valueOf((String) value);
    }

    private static Long asLong(Object value) {
        if (value instanceof Long) {
            return (Long) value;
        }
        return Long.valueOf((String) value);
    }

    private static Boolean asBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return Boolean.valueOf((String) value);
    }

    /**
     * Returns a negative, zero or positive int, in the manner of compareTo. For actual "10" and
     * expected Long 9 the result is positive. For actual "1.5" and expected Long 2, Long parsing
     * fails, so the values are retried as 1.5 against 2.0 and the result is negative.
     */
    private static int compare(Object actual, Object expected) {
        try {
            if (expected instanceof Double) {
                return asDouble(actual).compareTo((Double) expected);
            } else if (expected instanceof Long) {
                try {
                    return asLong(actual).compareTo((Long) expected);
                } catch (NumberFormatException e) {
                    // Try turning the expected value into a double as a last resort.
                    double expectedDouble = ((Long) expected).doubleValue();
                    return asDouble(actual).compareTo(expectedDouble);
                }
            } else if (expected instanceof Boolean) {
                // Boolean.valueOf never throws: any text other than true, ignoring case, becomes
                // false.
                return asBoolean(actual).compareTo((Boolean) expected);
            }
        } catch (NumberFormatException e) {
            // Log and fall back to comparing the values as strings.
            String message = NLS.bind(Messages.getServerString("ExpressionLanguageVisitor.NumberCompareFailed"),
                    expected,
                    expected.getClass().getSimpleName(),
                    actual);

            if (log.isInfoEnabled()) {
                log.info(message);
            }
        }

        // Reached when the expected value is not a Double, Long or Boolean, or when a numeric
        // conversion failed. String order differs from numeric order; for example, "10" compares
        // less than "9".
        return actual.toString().compareTo(expected.toString());
    }

    @Override
    public Boolean visitLessThan(String propertyName, Object expectedValue) {
        Object actualValue = this.parameters.get(propertyName);
        // Follows the same rule as visitEquals: an absent variable makes the result true, and this
        // holds for the greater-than and not-equals checks below as well.
        return (actualValue == null) ? true : compare(actualValue, expectedValue) < 0;
    }

    @Override
    public Boolean visitGreaterThan(String propertyName, Object expectedValue) {
        Object actualValue = this.parameters.get(propertyName);
        return (actualValue == null) ? true : compare(actualValue, expectedValue) > 0;
    }

    @Override
    public Boolean visitNotEquals(String propertyName, Object expectedValue) {
        Object actualValue = this.parameters.get(propertyName);
        return (actualValue == null) ? true : compare(actualValue, expectedValue) != 0;
    }

    @Override
    public Boolean visitAnd(Node left, Node right) {
        // Short-circuit to avoid evaluating second branch when the first branch is false.
        if (!left.visit(this)) {
            return false; // Short-circuit.
        }
        return right.visit(this);
    }

    @Override
    public Boolean visitOr(Node left, Node right) {
        // Short-circuit if first branch is true.
        if (left.visit(this)) {
            return true; // Short-circuit.
        }
        return right.visit(this);
    }

    @Override
    public Boolean visitNot(Node node) {
        // Negates the child's full result, so an absent variable under a comparison turns false.
        // For example, not(os = win) with os unset gives false.
        return !node.visit(this);
    }

    @Override
    public Boolean visitBooleanLiteral(boolean value) {
        return Boolean.valueOf(value);
    }

    @Override
    public Boolean visitBooleanParameter(String paramName) {
        String actualValue = this.parameters.get(paramName);
        // Boolean.valueOf(null) is false, so an unset boolean parameter is false, unlike in
        // comparisons; only the text true, in any case, yields true.
        return Boolean.valueOf(actualValue);
    }

}
