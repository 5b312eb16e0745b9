/*
 * Shared base for property comparison nodes. It holds the property name and the expected value,
 * and each subclass forwards both to its own visitor method.
 */
package com.ibm.relm.ple.service.rtc.variability.expression.ast;

public abstract class Compare implements Node
{
    private final String propertyName;
    private final Object expectedValue;

    public Compare(String propertyName, Object expectedValue)
    {
        this.propertyName = propertyName;
        this.expectedValue = expectedValue;
    }

    public Object getExpectedValue()
    {
        return expectedValue;
    }

    public String getPropertyName()
    {
        return propertyName;
    }

    @Override
    public String toString()
    {
        // String.valueOf keeps a null name from throwing in the StringBuilder constructor. The
        // operator is never printed, so Equals("size", 3) and LessThan("size", 3) both render as
        // "size?3".
        return new StringBuilder(String.valueOf(propertyName)).append("?").append(expectedValue).toString();
    }
}
