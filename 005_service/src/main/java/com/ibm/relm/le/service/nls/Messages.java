package com.ibm.relm.le.service.nls;

import com.ibm.relm.util.LocaleContext;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
    private static final String BUNDLE_NAME = "com.ibm.relm.le.service.nls.messages"; //$NON-NLS-1$

    /**
     * Loaded once at class initialisation in the default locale, for the server strings.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages()
    {
        // Do not instantiate
    }

    /**
     * Resolves in the locale LocaleContext holds for the current thread. A missing key returns the
     * key between exclamation marks, e.g. "!foo!".
     */
    public static String getClientString(String key)
    {
        Locale locale = LocaleContext.getFromThreadLocal();
        try
        {
            return ResourceBundle.getBundle(BUNDLE_NAME, locale).getString(key);
        }
        catch (MissingResourceException e)
        {
            return '!' + key + '!';
        }
    }

    /**
     * Resolves in the server's default locale, whatever the client's locale is.
     */
    public static String getServerString(String key)
    {
        try
        {
            return RESOURCE_BUNDLE.getString(key);
        }
        catch (MissingResourceException e)
        {
            return '!' + key + '!';
        }
    }
}
