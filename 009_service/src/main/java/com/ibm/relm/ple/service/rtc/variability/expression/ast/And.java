/*
 * Conjunction node: visiting hands both child subtrees, not their values, to the visitor's
 * visitAnd, which decides how to combine them.
 */
package com.ibm.relm.ple.service.rtc.variability.expression.ast;

public class And extends BooleanExpression
{
    public And(Node left, Node right)
    {
        super(left, right);
    }

    @Override
    public <T> T visit(Visitor<T> visitor)
    {
        return visitor.visitAnd(getLeft(), getRight());
    }
}
