/*
 * Runs a batch of resource requests in one call; IResourceService.getBulkOperationsService returns
 * one or null.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;

import java.util.Collection;

interface IBulkOperationsService
{
   String getServiceName();

   void executeRequestsUsingBulkOperationsService(Collection<? extends AbstractResourceRequest> requests)
       throws ProductDefinitionException;
}
