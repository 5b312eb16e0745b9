/*
 * Inequality comparison node. Visiting forwards the property name and expected value to
 * visitNotEquals, so the comparison rule belongs to the visitor.
 */
package com.ibm.relm.ple.service.rtc.variability.expression.ast;

public class NotEquals extends Compare
{
    public NotEquals(String propertyName, Object expectedValue)
    {
        super(propertyName, expectedValue);
    }

    @Override
    public <T> T visit(Visitor<T> visitor)
    {
        return visitor.visitNotEquals(getPropertyName(), getExpectedValue());
    }
}
