// Stand-in for the platform's SPARQL result binding: the value (URI or literal text) bound to one variable.
package com.ibm.xtools.rmps.frontservice.common.sparql;

public interface IResultBinding {

	String getValue();
}
