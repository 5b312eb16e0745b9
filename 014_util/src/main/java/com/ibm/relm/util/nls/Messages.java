package com.ibm.relm.util.nls;

import com.ibm.relm.util.LocaleContext;
import com.ibm.team.jfs.app.util.nls.NLS;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
   private static final String BUNDLE_NAME = "com.ibm.relm.util.nls.messages"; //$NON-NLS-1$

   /**
    * Loaded once, at class initialization, for the server's default locale; if the bundle is
    * absent, class initialization fails.
    */
   private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

   private Messages()
   {
      // Do not instantiate
   }

   /**
    * Gets a string suitable for display to the user.
    *
    * @param key The key for the string we care about
    *
    * @return A formatted and translated string for the current user's locale. If the key is not
    * found then the key is returned in a delimited form.
    */
   public static String getClientString(String key)
   {
      // Uses the locale set for this thread by LocaleContext, or the JVM default if none is set.
      Locale locale = LocaleContext.getFromThreadLocal();

      try {
         // Looked up per call, since each thread may carry a different locale.
         ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
         return bundle.getString(key);
      }
      catch (MissingResourceException e) {
         // A missing key yields "!key!", e.g. "!Foo.Bar!", so gaps show up in the text instead of
         // throwing.
         return '!' + key + '!';
      }
   }

   /**
    * Gets a string suitable for display to the user, substituting the given replacement
    * parameters.
    *
    * @param key The key for the string we care about
    * @param replacements Replacement parameters contained by the string.
    *
    * @return A formatted and translated string for the current user's locale. If the key is not
    * found then the key is returned in a delimited form.
    */
   public static String getClientString(String key, Object... replacements)
   {
      // The replacements are also applied to the "!key!" fallback when the key is missing.
      return NLS.bind(getClientString(key), replacements);
   }

   /**
    * Gets the string for the server's default locale.
    *
    * @param key The key for the string we care about
    *
    * @return The string for the given key. If the key is not found, the key is returned
    * in a delimited form.
    */
   public static String getServerString(String key)
   {
      try {
         return RESOURCE_BUNDLE.getString(key);
      }
      catch (MissingResourceException e) {
         return '!' + key + '!';
      }
   }

   /**
    * Gets the string for the server's default locale, substituting the given replacement
    * parameters.
    *
    * @param key The key for the string we care about
    * @param replacements Replacement parameters contained by the string.
    *
    * @return A formatted and localized string.
    */
   public static String getServerString(String key, Object... replacements)
   {
      // Same as the client variant, but always in the server's default locale.
      return NLS.bind(getServerString(key), replacements);
   }
}
