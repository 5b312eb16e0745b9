/*
 * Builds every key by appending a suffix to one prefix; for example, PLE_MODEL_FILE is
 * "com.ibm.relm.ple.model.file".
 */
package com.ibm.relm.ple.service;

/**
 * Defines the property keys used inside the Properties file for various PLE items.
 */
@SuppressWarnings("javadoc")
class PlePropertyKeys {

	static final String PLE_PREFIX = "com.ibm.relm.ple.";
	static final String PLE_MODEL_FILE = PLE_PREFIX + "model.file";
	static final String PLE_MODEL_LANGUAGE = PLE_PREFIX + "model.language";
	static final String PLE_FORWARD_LINK_PREDICATES = PLE_PREFIX + "link.predicates.forward";
	static final String PLE_BACKWARD_LINK_PREDICATES = PLE_PREFIX + "link.predicates.backward";
	static final String PLE_KEY_PROPERTIES = PLE_PREFIX + "key.properties";
	static final String PLE_NAME_PROPERTIES = PLE_PREFIX + "name.properties";
	static final String PLE_PREDICATE_DISPLAYNAMES = PLE_PREFIX + "predicate.displaynames";
	/**
	 * This value ends with a dot, so it is a prefix for further keys, as in
	 * "com.ibm.relm.ple.resource." followed by a suffix, rather than a complete key.
	 */
	static final String PLE_RESOURCE_PREFIX = PLE_PREFIX + "resource.";
}
