package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;

import java.util.List;

/**
 * An interface implemented by a ItemVersion audit impl
 */
interface AssociatedPartsAuditable {
    /**
     * Get the Parts added to this ItemVersion.
     * 
     * @return list of Part audit information
     * @throws ProductDefinitionException
     */
    List<PartAuditInfo> getAuditAssociatedAddedPartsInfo() throws ProductDefinitionException;

    /**
     * Get the Parts removed from this ItemVersion.
     * 
     * @return list of Part audit information
     * @throws ProductDefinitionException
     */
    List<PartAuditInfo> getAuditAssociatedRemovedPartsInfo() throws ProductDefinitionException;
}
