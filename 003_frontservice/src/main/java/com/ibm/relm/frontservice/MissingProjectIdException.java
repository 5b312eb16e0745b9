package com.ibm.relm.frontservice;

/*
 * An exception for when the client did not send a project identifier in the request to the Process 
 * service.
 */
public class MissingProjectIdException extends IllegalArgumentException {

    /**
     * Package-private, so only classes in this package can throw it.
     */
    MissingProjectIdException(String s) {
        super(s);
    }
}
