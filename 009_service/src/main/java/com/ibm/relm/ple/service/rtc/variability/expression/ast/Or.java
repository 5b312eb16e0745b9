/*
 * Disjunction node: visiting hands both child subtrees, unevaluated, to visitOr, so the visitor
 * controls short-circuiting.
 */
package com.ibm.relm.ple.service.rtc.variability.expression.ast;

public class Or extends BooleanExpression
{
    public Or(Node left, Node right)
    {
        super(left, right);
    }

    @Override
    public <T> T visit(Visitor<T> visitor)
    {
        return visitor.visitOr(getLeft(), getRight());
    }
}
