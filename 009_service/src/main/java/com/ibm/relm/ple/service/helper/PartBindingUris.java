/*
 * Pairs a required part URI with a resource version URI that may be null, and extracts the
 * distinct part URIs from a collection of such pairs.
 */
package com.ibm.relm.ple.service.helper;

import com.ibm.relm.productdefapi.Uri;
import com.ibm.relm.util.New;

import java.util.Collection;
import java.util.Set;

public class PartBindingUris {
  public final Uri partUri;
  public final Uri resourceVersionUri;
  
  public PartBindingUris(Uri partUri, Uri resourceVersionUri) {
    if (partUri == null) {
      throw new NullPointerException();
    }
    
    this.partUri = partUri;
    this.resourceVersionUri = resourceVersionUri;
  }
  
  public static Set<Uri> partUris(Collection<? extends PartBindingUris> partsAndChildren) {
    Set<Uri> partUris = New.hashSet(partsAndChildren.size());
    // Duplicates collapse: three pairs that share two parts yield a set of two.
    for (PartBindingUris pair : partsAndChildren) {
      partUris.add(pair.partUri);
    }
    return partUris;
  }
}
