/*
 * Resolves localized strings from the messages bundle. getClientString looks a key up for a given
 * locale and falls back to the key itself when the bundle or the key is missing.
 */
package com.ibm.xtools.impactanalysis.common.nls;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.xtools.impactanalysis.common.nls.messages"; //$NON-NLS-1$
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
	
	public static String getClientString(String key, Locale locale) {
		try {
			ResourceBundle rb = ResourceBundle.getBundle(BUNDLE_NAME, locale);
			return rb.getString(key);

		} catch (MissingResourceException ex) {
			// A key with no entry, such as abc, comes back as !abc!.
			return new StringBuilder().append('!').append(key).append('!')
					.toString();
		}
	}
	
	private Messages() {
	}
}
