/*
 * Greater-than comparison node. Visiting forwards the property name and expected value to
 * visitGreaterThan, and ordering semantics are left to the visitor.
 */
package com.ibm.relm.ple.service.rtc.variability.expression.ast;

public class GreaterThan extends Compare
{
    public GreaterThan(String propertyName, Object expectedValue)
    {
        super(propertyName, expectedValue);
    }

    @Override
    public <T> T visit(Visitor<T> visitor)
    {
        return visitor.visitGreaterThan(getPropertyName(), getExpectedValue());
    }
}
