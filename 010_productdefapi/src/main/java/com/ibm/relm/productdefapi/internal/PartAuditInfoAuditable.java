package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;

/**
 * An interface that is implemented by any resource that can return a PartAuditInfo.
 */
interface PartAuditInfoAuditable {

	/**
	 * Returns the Part audit info.
	 * @return the part's Part audit info.
	 */
	PartAuditInfo getPartAuditInfo() throws ProductDefinitionException;

}
