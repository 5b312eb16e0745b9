/*
 * An exception signalling that the current user lacks permission for a requested action; both
 * constructors only pass their arguments on.
 */
package com.ibm.relm.frontservice;

public class ActionNotAllowedException extends MessageBoxException {

    public ActionNotAllowedException(Type type, String summary) {
        super(type, summary);
    }

    public ActionNotAllowedException(Type type, String summary, Throwable cause) {
        super(type, summary, cause);
    }

}
