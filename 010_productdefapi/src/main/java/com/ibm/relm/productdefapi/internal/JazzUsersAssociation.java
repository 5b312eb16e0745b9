package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;

import java.util.Set;

/**
 * An object that refers to Jazz users, for example as creator or contributor, so that those users
 * can be looked up together with it.
 */
interface JazzUsersAssociation {

	/**
	 * Returns the URIs of all Jazz users this object refers to; an empty set if there are none.
	 */
	Set<Uri> getAssociatedJazzUsers() throws ProductDefinitionException;
}
