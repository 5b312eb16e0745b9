/*
 * Looks up message text from one properties bundle. Client strings use the locale stored for the
 * current thread, and server strings use a bundle loaded once in the JVM default locale. The
 * varargs forms fill placeholders through NLS.bind.
 */
package com.ibm.relm.frontservice.nls;

import com.ibm.relm.util.LocaleContext;
import com.ibm.team.jfs.app.util.nls.NLS;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{

    private static final String     BUNDLE_NAME     = "com.ibm.relm.frontservice.nls.messages"; //$NON-NLS-1$
    /**
     * Loaded in the static initializer, so a missing bundle fails class initialization.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle( BUNDLE_NAME );

    private Messages()
    {
    }

    public static String getClientString( String key )
    {
        Locale oLocale = LocaleContext.getFromThreadLocal();
        try
        {
            // Fetched on each call because the locale can differ per thread; ResourceBundle caches
            // bundles it has loaded.
            return ResourceBundle.getBundle( BUNDLE_NAME, oLocale ).getString( key );
        }
        catch( MissingResourceException e )
        {
            // A missing key comes back wrapped in bangs, so "foo" gives "!foo!" and shows visibly
            // in place of throwing.
            return '!' + key + '!';
        }
    }

    public static String getClientString( String key, Object... args )
    {
        return NLS.bind( getClientString( key ), args );
    }
        
    public static String getServerString( String key )
    {
        try
        {
            return RESOURCE_BUNDLE.getString( key );
        }
        catch( MissingResourceException e )
        {
            return '!' + key + '!';
        }
    }

    public static String getServerString( String key, Object... args )
    {
        return NLS.bind( getServerString( key ), args );
    }

}
