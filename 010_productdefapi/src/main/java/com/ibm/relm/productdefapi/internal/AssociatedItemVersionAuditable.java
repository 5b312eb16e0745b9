package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;

/**
 * An interface implemented by a Part audit impl
 */
interface AssociatedItemVersionAuditable {
    /**
     * Get the URI of the ItemVersion associated with this Part
     * 
     * @return the URI, or null for a Part that is a leaf representing something other than another
     *         Part or a Reference
     * @throws ProductDefinitionException
     */
    Uri getAuditAssociatedItemVersion() throws ProductDefinitionException;
}
