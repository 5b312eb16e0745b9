/*
 * Looks up localized strings in the messages bundle. Client strings use the locale held in the
 * current thread's LocaleContext and fetch the bundle on every call. Server strings use a bundle
 * loaded once, for the default locale, when the class initializes. A missing key yields the key
 * wrapped in exclamation marks, for example "!x!". The varargs forms fill placeholders through
 * NLS.bind.
 */
package com.ibm.xtools.relm.relmanalysisservices.internal;

import com.ibm.relm.util.LocaleContext;
import com.ibm.team.jfs.app.util.nls.NLS;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.xtools.relm.relmanalysisservices.internal.messages"; //$NON-NLS-1$

	/**
	 * This loads at class initialization, so a missing bundle makes the class fail to initialize
	 * instead of falling back to "!key!".
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getClientString(final String key) {
		final Locale locale = LocaleContext.getFromThreadLocal();
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME, locale).getString(key);
		} catch (final MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	public static String getClientString(final String key, final Object ... args) {
		return NLS.bind(getClientString(key), args);
	}

	public static String getServerString(final String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (final MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	public static String getServerString(final String key, final Object ... args) {
		return NLS.bind(getServerString(key), args);
	}
}
