/*
 * An empty interface with no constants or methods.
 */
package com.ibm.xtools.relm.relmanalysisservices.internal;

public interface RELMAnalysisServicesContants {

}
