/*
 * Looks up message text by key in one resource bundle and falls back to the key wrapped in
 * exclamation marks when the key is absent. The client variants resolve the bundle on each call
 * for the thread's locale, the server variants use a bundle loaded once, and the parameterized
 * variants fill placeholders through NLS.bind.
 */
package com.ibm.relm.productdefapi.productRename.nls;

import com.ibm.relm.util.LocaleContext;
import com.ibm.team.jfs.app.util.nls.NLS;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

    private static final String BUNDLE_NAME = "com.ibm.relm.productdefapi.productRename.nls.Messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * The bundle is fetched on every call so that each request's thread-local locale is used.
     */
    public static String getClientString(String key) {
        Locale locale = LocaleContext.getFromThreadLocal();
        try {
            return ResourceBundle.getBundle(BUNDLE_NAME, locale).getString(key);
        } catch (MissingResourceException e) {
        }
        return '!' + key + '!';
    }

    public static String getClientString(String key, Object... parameters) {
        final String string = getClientString(key);
        return NLS.bind(string, parameters, new Object[0]);
    }

    public static String getServerString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    /**
     * On a missing key the "!key!" fallback is still passed to bind, so the caller always gets
     * text back.
     */
    public static String getServerString(String key, Object... parameters) {
        final String string = getServerString(key);
        return NLS.bind(string, parameters, new Object[0]);
    }

}
