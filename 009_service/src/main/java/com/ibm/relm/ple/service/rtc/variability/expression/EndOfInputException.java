/*
 * Thrown by Tokenizer when input runs out; hasNextToken catches it to answer false.
 */
package com.ibm.relm.ple.service.rtc.variability.expression;

public class EndOfInputException extends TokenException {
    public EndOfInputException(String summary) {
        super(summary);
    }
}
