/*
 * Defines the JSON key names for a query's parameter data; QueryInfo.getJson stores the parameter
 * array under PARAMETERS.
 */
package com.ibm.relm.explorer.service.query;

/**
 * Constains key strings for accessing json query objects
 */
public interface QueryConstants {

	public static final String PARAMETERS = "parameters";
	public static final String PARAMETER = "parameter";
	public static final String PARAMETER_NAME = "parameterName";
	public static final String PARAMETER_CLASS = "parameterClass";
	public static final String PARAMETER_TYPE = "parameterType";
	public static final String PARAMETER_LABEL = "parameterLabel";
}
