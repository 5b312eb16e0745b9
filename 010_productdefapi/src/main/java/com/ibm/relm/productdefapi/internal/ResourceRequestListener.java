package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.ProductDefinitionException;

/**
 * The listener interface for receiving events about a completed resource request.
 */
public interface ResourceRequestListener
{
  /**
   * Invoked when a request to store an object to the server executes successfully.
   * @throws ProductDefinitionException if an error occurs
   * @param request the request that finished successfully
   */
  public void storageRequestExecutedSuccessfully(AbstractResourceRequest request) throws ProductDefinitionException;
}
