/*
 * Declares a renderer that writes a product into an HTTP response and reports the accept type it
 * handles.
 */
package com.ibm.relm.ple.render;

import java.net.URI;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface IProductRenderer {
  public void renderProduct(URI processEngineURI, HttpRequest originalRequest, HttpResponse httpResponse);
  public String getAcceptType();
}
