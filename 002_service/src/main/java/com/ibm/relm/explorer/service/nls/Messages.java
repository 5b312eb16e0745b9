/*
 * Looks up localized strings in one bundle. Client strings follow the locale stored for the
 * current thread, while server strings use a bundle loaded once at class load with the default
 * locale.
 */
package com.ibm.relm.explorer.service.nls;

import com.ibm.relm.util.LocaleContext;
import com.ibm.team.jfs.app.util.nls.NLS;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    private static final String BUNDLE_NAME = "com.ibm.relm.explorer.service.nls.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    	// no op
    }

    public static String getClientString(String key) {
	Locale locale = LocaleContext.getFromThreadLocal();
	try {
	    ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
	    return bundle.getString(key);
	} catch (MissingResourceException e) {
	    // A missing key yields the key between exclamation marks, e.g. "!foo!", rather than an
	    // exception.
	    return '!' + key + '!';
	}
    }

    public static String getClientString(String key, Object... args) {
	// NLS.bind substitutes the arguments into the looked-up text, so a missing key still returns
	// the marked key.
	return NLS.bind(getClientString(key), args);
    }
    
    public static String getServerString(String key) {
	try {
	    return RESOURCE_BUNDLE.getString(key);
	} catch (MissingResourceException e) {
	    return '!' + key + '!';
	}
    }

    public static String getServerString(String key, Object... args) {
	return NLS.bind(getServerString(key), args);
    }
}
