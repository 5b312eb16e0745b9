/*
 * Equality comparison node. Visiting forwards the property name and expected value to visitEquals,
 * and the visitor decides how the two values are compared.
 */
package com.ibm.relm.ple.service.rtc.variability.expression.ast;

public class Equals extends Compare
{
    public Equals(String propertyName, Object expectedValue)
    {
        super(propertyName, expectedValue);
    }

    @Override
    public <T> T visit(Visitor<T> visitor)
    {
        return visitor.visitEquals(getPropertyName(), getExpectedValue());
    }
}
