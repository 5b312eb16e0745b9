/*
 * Negation node. It passes its operand subtree, not a value, to visitNot, so the visitor evaluates
 * and inverts it.
 */
package com.ibm.relm.ple.service.rtc.variability.expression.ast;

public class Not implements Node
{
    private final Node innerNode;

    public Not(Node innerNode)
    {
        this.innerNode = innerNode;
    }

    @Override
    public <T> T visit(Visitor<T> visitor)
    {
        return visitor.visitNot(innerNode);
    }
}
