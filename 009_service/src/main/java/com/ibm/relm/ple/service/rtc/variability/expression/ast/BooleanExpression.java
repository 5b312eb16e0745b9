package com.ibm.relm.ple.service.rtc.variability.expression.ast;

/**
 * Base for the binary boolean operators. It only holds the two operand nodes; the subclass picks
 * the visitor method.
 */
public abstract class BooleanExpression implements Node
{
    private final Node left;
    private final Node right;

    public BooleanExpression(Node left, Node right)
    {
        this.left = left;
        this.right = right;
    }

    public Node getLeft()
    {
        return left;
    }

    public Node getRight()
    {
        return right;
    }
}
