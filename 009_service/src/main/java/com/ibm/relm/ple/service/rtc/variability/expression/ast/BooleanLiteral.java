package com.ibm.relm.ple.service.rtc.variability.expression.ast;

/**
 * Leaf node for the literals true and false. The visitor receives the value itself.
 */
public class BooleanLiteral implements Node
{
    private final boolean value;

    public BooleanLiteral(boolean value)
    {
        this.value = value;
    }

    @Override
    public <T> T visit(Visitor<T> visitor)
    {
        return visitor.visitBooleanLiteral(value);
    }
}
