/*
 * Captures a method-and-URI label from an HTTP request for messages. toString gives "METHOD uri",
 * plus name="…" when an HttpUriRequest carried a Name header.
 */
package com.ibm.relm.productdefapi.internal;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpUriRequest;

class HttpMethodUri
{
   private String method;

   private String uri;

   private String nameHeaderValue;

   HttpMethodUri(HttpRequest request)
   {
      if (request instanceof HttpUriRequest)
      {
         HttpUriRequest httpUriRequest = (HttpUriRequest) request;
         method = httpUriRequest.getMethod();
         uri = httpUriRequest.getRequestLine()
                             .getUri();
         // Only the first Name header is kept.
         Header nameHeader = request.getFirstHeader("Name");
         nameHeaderValue = nameHeader == null
             ? null
             : nameHeader.getValue();
      }
      else
      {
         // For a request that is not an HttpUriRequest, method holds the request's class name and
         // uri is "?", and the Name header is not read.
         method = request.getClass()
                         .getName();
         uri = "?";
      }
   }

   // Placeholder with unknown method and URI
   HttpMethodUri()
   {
      method = "?";
      uri = "?";
   }

   @Override
   public String toString()
   {
      String string = method + ' ' + uri;
      if (nameHeaderValue != null)
      {
         string = string + " name=\"" + nameHeaderValue + '"';
      }
      return string;
   }
}
