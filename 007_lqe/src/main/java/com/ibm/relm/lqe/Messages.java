/*
 * Looks up localized strings in the com.ibm.relm.lqe.messages bundle. Client strings use the
 * locale held in the thread-local LocaleContext, while server strings use the bundle loaded once
 * for the JVM default locale. The overloads with arguments fill placeholders through NLS.bind.
 */
package com.ibm.relm.lqe;

import com.ibm.relm.util.LocaleContext;
import com.ibm.team.jfs.app.util.nls.NLS;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.relm.lqe.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages()
	{
	}

	public static String getClientString(String key)
	{
		Locale locale = LocaleContext.getFromThreadLocal();
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME, locale).getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns the key wrapped in exclamation marks, such as "!foo!", instead
			// of throwing, so an absent translation shows up in the text.
			return '!' + key + '!';
		}
	}

	public static String getClientString(String key, Object... args)
	{
		return NLS.bind(getClientString(key), (Object[]) args);
	}

	public static String getServerString(String key)
	{
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	public static String getServerString(String key, Object... args)
	{
		return NLS.bind(getServerString(key), (Object[]) args);
	}
}
