/*
 * Declares an interface with no members, so it supplies no constants.
 */
package com.ibm.xtools.relm.relmanalysisservices.internal;

public interface RELMServicesProviderConstants {

}
