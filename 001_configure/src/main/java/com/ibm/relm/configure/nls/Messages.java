/*
 * Looks up localized strings in the Messages resource bundle. Client strings use the locale held
 * in LocaleContext's thread-local and load the bundle on each call, while server strings use the
 * bundle loaded once for the default locale. A missing key yields the key wrapped in exclamation
 * marks, e.g. "!Foo!". The varargs overloads pass the looked-up pattern and the arguments to
 * NLS.bind.
 */
package com.ibm.relm.configure.nls;

import com.ibm.relm.util.LocaleContext;
import com.ibm.team.jfs.app.util.nls.NLS;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Internationalized strings.
 */
public class Messages {
  private static final String BUNDLE_NAME = "com.ibm.relm.configure.nls.Messages";//$NON-NLS-1$

  /**
   * Loaded once when the class initializes, using the JVM default locale; getServerString reads
   * only this instance.
   */
  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  private Messages() {
  }

  public static String getClientString(String key) {
    Locale locale = LocaleContext.getFromThreadLocal();
    
    try {
      return ResourceBundle.getBundle(BUNDLE_NAME, locale).getString(key);
    } catch (MissingResourceException e) {
      return '!' + key + '!';
    }
  }
  
  
  public static String getClientString(String key, Object... arguments) {
    return NLS.bind(getClientString(key), arguments, new Object[0]);
  }
  
  
  public static String getServerString(String key) {
    try {
      return RESOURCE_BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      return '!' + key + '!';
    }
  }
  
  
  public static String getServerString(String key, Object... arguments) {
    return NLS.bind(getServerString(key), arguments, new Object[0]);
  }
}
