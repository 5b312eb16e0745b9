/*
 * Error-type MessageBoxException carrying a summary, raised for empty, incomplete or ill-formed
 * condition expressions.
 */
package com.ibm.relm.ple.service.rtc.variability.expression;

import static com.ibm.relm.frontservice.MessageBoxException.Type.ERROR;

import com.ibm.relm.frontservice.MessageBoxException;

public class TokenException extends MessageBoxException {
    public TokenException(String summary) {
        super(ERROR, summary);
    }
}
