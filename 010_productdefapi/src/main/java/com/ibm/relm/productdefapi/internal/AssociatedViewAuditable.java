package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;

/**
 * An interface implemented by audit impl types for which a single View is associated with the
 * resource
 */
interface AssociatedViewAuditable {
    /**
     * Get the URI of the View associated with this resource
     * 
     * @return the URI
     * @throws ProductDefinitionException
     */
    Uri getAuditAssociatedView() throws ProductDefinitionException;
}
