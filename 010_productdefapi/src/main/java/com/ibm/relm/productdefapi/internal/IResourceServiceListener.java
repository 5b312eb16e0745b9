/*
 * Hooks called before and after an AbstractResourceRequest; either may throw
 * ProductDefinitionException.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;

interface IResourceServiceListener
{
   void beforeRequest(AbstractResourceRequest request) throws ProductDefinitionException;

   void afterRequest(AbstractResourceRequest request) throws ProductDefinitionException;
}
