/*
 * Pins a part in a product context to a specific item version or branch, or removes the pin,
 * through the product definition API. Each method first requires the modify product action, so the
 * permission check runs before any API call. Each then turns a ProductDefinitionException into the
 * unchecked message box exception from ExceptionMap.
 */
package com.ibm.relm.ple.service.helper;

import com.ibm.relm.frontservice.SecurityContext;
import com.ibm.relm.ple.service.exception.ExceptionMap;
import com.ibm.relm.productdefapi.PartContext;
import com.ibm.relm.productdefapi.ProductDefinitionApi;
import com.ibm.relm.productdefapi.ProductDefinitionException;
import com.ibm.relm.productdefapi.Uri;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;

public class PinHelper {
  private final ProductDefinitionApi productApi;

  public PinHelper(ProductDefinitionApi productApi) {
    this.productApi = productApi;
  }

  public void pinVersion(JazzHttpClient client, PartContext partContext, Uri itemVersionUri) {
    SecurityContext.get().requireProductAction("modify");
    try {
      productApi.useVersionInPart(client, partContext, itemVersionUri);
    }
    catch (ProductDefinitionException e) {
      throw ExceptionMap.asMessageBoxException(e);
    }
  }
  
  public void pinBranch(JazzHttpClient client, PartContext partContext, Uri branchUri) {
    SecurityContext.get().requireProductAction("modify");
    try {
      productApi.useBranchInPart(client, partContext, branchUri);
    }
    catch (ProductDefinitionException e) {
      throw ExceptionMap.asMessageBoxException(e);
    }
  }
  
  public void unpin(JazzHttpClient client, PartContext partContext) {
    SecurityContext.get().requireProductAction("modify");
    try {
      productApi.unpinPart(client, partContext);
    }
    catch (ProductDefinitionException e) {
      throw ExceptionMap.asMessageBoxException(e);
    }
  }
}
