/*
 * Lists the kinds of integration; DOORS is the only constant.
 */
package com.ibm.relm.ple.service.helper;

public enum IntegrationType {
    DOORS
}
