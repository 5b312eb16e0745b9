package com.ibm.relm.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Escapes text for use in URLs (application/x-www-form-urlencoded, UTF-8) and back.
 */
public final class Escape
{
   private static final String ENCODING = "UTF-8"; //$NON-NLS-1$

   private Escape()
   {
      // Do not instantiate
   }

   /**
    * Encodes the text for a URL query or path part. A space becomes "+", every character outside
    * letters, digits and ".-*_" becomes %XX of its UTF-8 bytes.
    *
    * @param text the text to encode; null gives null
    * @return the encoded text
    */
   public static String escapeUrl(String text)
   {
      if (text == null) {
         return null;
      }
      try {
         return URLEncoder.encode(text, ENCODING);
      }
      catch (UnsupportedEncodingException e) {
         // UTF-8 is always supported.
         throw new IllegalStateException(e);
      }
   }

   /**
    * Encodes the string form of the given object (for example a URI).
    */
   public static String escapeUrl(Object value)
   {
      return (value == null) ? null : escapeUrl(value.toString());
   }

   /**
    * Decodes text encoded by {@link #escapeUrl(String)}: "+" becomes a space and %XX sequences
    * become the characters of their UTF-8 bytes.
    *
    * @param text the text to decode; null gives null
    * @return the decoded text
    */
   public static String unescapeUrl(String text)
   {
      if (text == null) {
         return null;
      }
      try {
         return URLDecoder.decode(text, ENCODING);
      }
      catch (UnsupportedEncodingException e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * Decodes the string form of the given object (for example a value read from JSON).
    */
   public static String unescapeUrl(Object value)
   {
      return (value == null) ? null : unescapeUrl(value.toString());
   }
}
