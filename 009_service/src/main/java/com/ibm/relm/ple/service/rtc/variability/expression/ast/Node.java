/*
 * Root type of the expression tree: every node dispatches itself to a Visitor that returns a T.
 */
package com.ibm.relm.ple.service.rtc.variability.expression.ast;

public interface Node
{
    <T> T visit(Visitor<T> visitor);
}
