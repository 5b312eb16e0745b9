/*
 * Callback contract for walking the expression tree, with every method returning the same type T.
 * Leaf methods receive raw names and values. visitNot, visitAnd and visitOr receive child Nodes,
 * so implementations recurse by calling visit on those children.
 */
package com.ibm.relm.ple.service.rtc.variability.expression.ast;

public interface Visitor<T>
{
    T visitEquals(String prefixedPropertyName, Object expectedValue);
    T visitLessThan(String prefixedPropertyName, Object expectedValue);
    T visitGreaterThan(String prefixedPropertyName, Object expectedValue);
    T visitNotEquals(String prefixedPropertyName, Object expectedValue);
    T visitNot(Node innerNode);
    T visitBooleanLiteral(boolean value);
    T visitBooleanParameter(String prefixedParameterName);
    T visitAnd(Node left, Node right);
    T visitOr(Node left, Node right);
}
