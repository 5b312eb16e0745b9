/*
 * Three choices: remove only, remove and delete, or delete only.
 */
package com.ibm.relm.ple.service.helper;

public enum RemoveType {
	REMOVE_ONLY,
	REMOVE_AND_DELETE,
	DELETE_ONLY
}
