package com.ibm.relm.util;

import java.util.Locale;

/**
 * Allows code to get at the Locale of the server request without having to pass it around.
 */
public class LocaleContext
{
   /**
    * Each thread keeps its own locale; pooled threads keep it across requests until clear() is
    * called.
    */
   private static final ThreadLocal<Locale> threadLocalLocale = new ThreadLocal<Locale>();

   public static void set(Locale locale)
   {
      threadLocalLocale.set(locale);
   }

   public static Locale getFromThreadLocal()
   {
      Locale locale = threadLocalLocale.get();
      // With no locale set on this thread, the JVM default locale is used.
      return locale == null ? Locale.getDefault() : locale;
   }

   public static void clear()
   {
      threadLocalLocale.remove();
   }
}
