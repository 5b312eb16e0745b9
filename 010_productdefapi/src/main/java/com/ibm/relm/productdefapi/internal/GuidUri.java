/*
 * Represents a GUID as a Uri whose string is the GUID URL-encoded in UTF-8, keeping the raw GUID
 * in a field. The Uri-based path decodes a Uri's string back into the GUID. Equality and hashing
 * are inherited, so they follow the encoded string, not the guid field.
 */
package com.ibm.relm.productdefapi.internal;

import com.ibm.relm.productdefapi.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class GuidUri extends Uri
{
   private static final long serialVersionUID = 1L;

   private String            guid;

   GuidUri(String guid) throws UnsupportedEncodingException
   {
      // Example: the GUID "a b/c" becomes the URI string "a+b%2Fc".
      super(URLEncoder.encode(guid, "UTF-8"));
      this.guid = guid;
   }

   /**
    * Takes the URI string as the URI and decodes it to obtain the GUID.
    */
   GuidUri(Uri uri)
   {
      super(uri.asUriString());
      // Decoding reverses the encoding, so "a+b%2Fc" yields "a b/c" again.
      guid = getGuid(uri);
   }

   String getGuid()
   {
      return guid;
   }

   @Override
   public boolean equals(Object other)
   {
      return super.equals(other);
   }

   @Override
   public int hashCode()
   {
      return super.hashCode();
   }

   static List<GuidUri> getGuidUrisForGuids(Collection<String> guids)
       throws UnsupportedEncodingException
   {
      List<GuidUri> guidUris = new ArrayList<GuidUri>();
      for (String guid : guids)
      {
         guidUris.add(new GuidUri(guid));
      }
      return guidUris;
   }

   static List<GuidUri> getGuidUrisForUris(Collection<Uri> uris)
   {
      List<GuidUri> guidUris = new ArrayList<GuidUri>();
      for (Uri uri : uris)
      {
         guidUris.add(new GuidUri(uri));
      }
      return guidUris;
   }

   static String getGuid(Uri uri)
   {
      try
      {
         // URLDecoder.decode throws IllegalArgumentException for a malformed percent sequence, and
         // that exception is not caught here.
         return URLDecoder.decode(uri.asUriString(), "UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
         // Fall back to the undecoded string.
         return uri.asUriString();
      }
   }
}
