/*
 * Turns numeric HTTP status codes into readable labels for log messages. A static map, filled once
 * at class load, pairs HttpStatus constants with constant-style names. getNameForStatusCode looks
 * a code up, and getCodeAndName puts the number in front of that name. getStatusLineDetails
 * further adds the protocol version in front and the reason phrase after. The class cannot be
 * instantiated.
 */
package com.ibm.relm.productdefapi.internal;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

/**
 * Utility methods for getting HTTP status codes in human readable form.
 * 
 */
public final class HttpStatusUtils
{
   /**
    * Map from status code to spec name.
    */
   private static final Map<Integer, String> NAME_FOR_STATUS_CODE;

   /**
    * Create the map of status codes.
    */
   static
   {
      // A plain HashMap written only in this static initializer and only read afterwards.
      NAME_FOR_STATUS_CODE = new HashMap<Integer, String>();
      // Names are literal strings, not derived from the constant names, so the label returned is
      // exactly the text written in each put.
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_ACCEPTED, "SC_ACCEPTED");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_BAD_GATEWAY, "SC_BAD_GATEWAY");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_BAD_REQUEST, "SC_BAD_REQUEST");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_CONFLICT, "SC_CONFLICT");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_CONTINUE, "SC_CONTINUE");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_CREATED, "SC_CREATED");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_EXPECTATION_FAILED,
          "SC_EXPECTATION_FAILED");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_FAILED_DEPENDENCY,
          "SC_FAILED_DEPENDENCY");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_FORBIDDEN, "SC_FORBIDDEN");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_GATEWAY_TIMEOUT,
          "SC_GATEWAY_TIMEOUT");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_GONE, "SC_GONE");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_HTTP_VERSION_NOT_SUPPORTED,
          "SC_HTTP_VERSION_NOT_SUPPORTED");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_INSUFFICIENT_SPACE_ON_RESOURCE,
          "SC_INSUFFICIENT_SPACE_ON_RESOURCE");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_INSUFFICIENT_STORAGE,
          "SC_INSUFFICIENT_STORAGE");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_INTERNAL_SERVER_ERROR,
          "SC_INTERNAL_SERVER_ERROR");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_LENGTH_REQUIRED,
          "SC_LENGTH_REQUIRED");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_LOCKED, "SC_LOCKED");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_METHOD_FAILURE,
          "SC_METHOD_FAILURE");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_METHOD_NOT_ALLOWED,
          "SC_METHOD_NOT_ALLOWED");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_MOVED_PERMANENTLY,
          "SC_MOVED_PERMANENTLY");
      // 302 is the status GetResourceRequest.processResponse turns into RuntimeOAuthException.
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_MOVED_TEMPORARILY,
          "SC_MOVED_TEMPORARILY");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_MULTI_STATUS, "SC_MULTI_STATUS");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_MULTIPLE_CHOICES,
          "SC_MULTIPLE_CHOICES");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_NO_CONTENT, "SC_NO_CONTENT");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION,
          "SC_NON_AUTHORATITIVE_INFORMATION");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_NOT_ACCEPTABLE,
          "SC_NOT_ACCEPTABLE");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_NOT_FOUND, "SC_NOT_FOUND");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_NOT_IMPLEMENTED,
          "SC_NOT_IMPLEMENTED");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_NOT_MODIFIED, "SC_NOT_MODIFIED");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_OK, "SC_OK");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_PARTIAL_CONTENT,
          "SC_PARTIAL_CONTENT");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_PAYMENT_REQUIRED,
          "SC_PAYMENT_REQUIRED");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_PRECONDITION_FAILED,
          "SC_PRECONDITION_FAILED");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_PROCESSING, "SC_PROCESSING");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED,
          "SC_PROXY_AUTHETICATION_REQUIRED");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_REQUEST_TIMEOUT,
          "SC_REQUEST_TIMEOUT");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_REQUEST_TOO_LONG,
          "SC_REQUEST_TOO_LONG");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_REQUEST_URI_TOO_LONG,
          "SC_REQUEST_URI_TOO_LONG");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE,
          "SC_REQUESTED_RANGE_NOT_STAISFIABLE");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_RESET_CONTENT, "SC_RESET_CONTENT");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_SEE_OTHER, "SC_SEE_OTHER");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_SERVICE_UNAVAILABLE,
          "SC_SERVICE_UNAVAILABLE");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_SWITCHING_PROTOCOLS,
          "SC_SWITCHING_PROTOCOLS");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_TEMPORARY_REDIRECT,
          "SC_TEMPORARY_REDIRECT");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_UNAUTHORIZED, "SC_UNAUTHORIZED");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_UNPROCESSABLE_ENTITY,
          "SC_UNPROCESSABLE_ENTITY");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE,
          "SC_UNSUPPORTED_MEDIA_TYPE");
      NAME_FOR_STATUS_CODE.put(HttpStatus.SC_USE_PROXY, "SC_USE_PROXY");
   }

   /**
    * Throwing here as well as being private also stops construction through reflection.
    */
   private HttpStatusUtils() throws UnsupportedOperationException
   {
      // Private to enforce the notion that this is a utility class only.
      throw new UnsupportedOperationException("Do not instantiate");
   }

   /**
    * Get the spec name for the given HTTP status code.
    * 
    * @param statusCode
    * @return The status code name.
    */
   public static String getNameForStatusCode(int statusCode)
   {
      final String name;
      // A code absent from the map, for example 299 or a negative number, gives "????" rather than
      // null, so callers can append the result directly.
      String result = NAME_FOR_STATUS_CODE.get(statusCode);
      if (result == null)
      {
         name = "????";
      }
      else
      {
         name = result;
      }
      return name;
   }

   /**
    * Get the numeric status code and spec name for the given HTTP status code, for
    * dumping into log messages.
    * 
    * @param statusCode
    * @return The status code as a string.
    */
   public static String getCodeAndName(int statusCode)
   {
      // Example: 404 gives "404 SC_NOT_FOUND", and 299 gives "299 ????".
      StringBuilder builder = new StringBuilder();
      builder.append(Integer.toString(statusCode));
      builder.append(" ");
      builder.append(getNameForStatusCode(statusCode));
      return builder.toString();
   }

   public static String getStatusLineDetails(StatusLine statusLine)
   {
      StringBuilder builder = new StringBuilder();
      // Example: an HTTP/1.1 status line with 200 and reason OK gives "HTTP/1.1 200 SC_OK OK".
      builder.append(statusLine.getProtocolVersion()
                               .toString());
      builder.append(" ");
      builder.append(getCodeAndName(statusLine.getStatusCode()));
      String reasonPhrase = statusLine.getReasonPhrase();
      // A null or empty reason phrase adds nothing, so no trailing space appears.
      if (reasonPhrase != null && !reasonPhrase.isEmpty())
      {
         builder.append(" ");
         builder.append(reasonPhrase);
      }
      return builder.toString();
   }
}
