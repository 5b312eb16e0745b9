/*
 * Immutable pair of a binding's URI and ETag, neither checked for null, which toString joins with
 * "==" between the two values.
 */
package com.ibm.relm.ple.service;

import java.net.URI;

/**
 * URI and ETag of a product binding.
 */
public class BindingState {

  private final URI uri;
  private final String etag;

  public BindingState(URI bindingUri, String bindingEtag) {
    uri = bindingUri;
    etag = bindingEtag;
  }

  public URI getUri() {
    return uri;
  }

  public String getEtag() {
    return etag;
  }

  @Override
  public String toString() {
    return uri + "==" + etag;
  }
}
