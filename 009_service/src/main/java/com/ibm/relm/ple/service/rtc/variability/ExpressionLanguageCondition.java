/*
 * Condition backed by a parsed expression tree. Each test call builds a fresh
 * ExpressionLanguageVisitor over the given variables and evaluates the tree with it.
 */
package com.ibm.relm.ple.service.rtc.variability;

import com.ibm.relm.ple.service.rtc.variability.expression.ast.Node;

import java.util.Map;

class ExpressionLanguageCondition implements Condition {
    private final Node ast;

    
    public ExpressionLanguageCondition(Node ast) {
        this.ast = ast;
    }

    @Override
    public boolean test(Map<String, String> variables) {
        ExpressionLanguageVisitor visitor = new ExpressionLanguageVisitor(variables);
        return ast.visit(visitor).booleanValue();
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Delegates to the tree, so the condition prints as its parsed expression.
        return ast.toString();
    }
}
