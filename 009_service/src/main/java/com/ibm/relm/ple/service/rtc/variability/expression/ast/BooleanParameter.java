/*
 * Leaf node for a boolean parameter. Visiting passes only the stored name to
 * visitBooleanParameter, so the visitor must look up its value.
 */
package com.ibm.relm.ple.service.rtc.variability.expression.ast;

public class BooleanParameter implements Node
{
    private final String parameterName;

    public BooleanParameter(String parameterName)
    {
        this.parameterName = parameterName;
    }

    @Override
    public <T> T visit(Visitor<T> visitor)
    {
        return visitor.visitBooleanParameter(parameterName);
    }
}
