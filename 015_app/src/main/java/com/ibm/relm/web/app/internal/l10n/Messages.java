package com.ibm.relm.web.app.internal.l10n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized strings of the web application, looked up per call in the locale the caller names.
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.relm.web.app.internal.l10n.messages"; //$NON-NLS-1$

	private Messages() {
		// Do not instantiate
	}

	/**
	 * @param locale the locale of the request; null means the server's default locale
	 * @param key the key of the string
	 * @return the string for the locale, or the key between exclamation marks, e.g. "!foo!", if
	 *         the key is not found
	 */
	public static String getString(Locale locale, String key) {
		try {
			ResourceBundle bundle = (locale == null) ? ResourceBundle.getBundle(BUNDLE_NAME)
					: ResourceBundle.getBundle(BUNDLE_NAME, locale);
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
