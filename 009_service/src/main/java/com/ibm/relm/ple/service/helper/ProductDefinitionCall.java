/*
 * A Callable whose call may throw ProductDefinitionException as its only checked exception.
 */
package com.ibm.relm.ple.service.helper;

import com.ibm.relm.productdefapi.ProductDefinitionException;

import java.util.concurrent.Callable;

public interface ProductDefinitionCall<T> extends Callable<T> {
  @Override
  public T call() throws ProductDefinitionException;
}
