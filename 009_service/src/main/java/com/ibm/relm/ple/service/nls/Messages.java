/*
 * Resolves user-facing strings from one resource bundle and fills product-name keywords into them.
 * Client lookups use the locale held in the thread-local LocaleContext. They take keyword values
 * either from the same bundle or from ProductNameUtil.getNames(), depending on whether the default
 * product name is in use. Server lookups use the bundle loaded at class initialization and always
 * take keyword values from it. The parameterized overloads resolve the message first and then bind
 * the arguments with NLS.bind.
 */
package com.ibm.relm.ple.service.nls;

import com.ibm.relm.productdefapi.productRename.ProductNameUtil;
import com.ibm.relm.util.LocaleContext;
import com.ibm.relm.util.MessageKeywordReplacer;
import com.ibm.team.jfs.app.util.nls.NLS;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Utility class for localizing messages that are shown to the user.
 * Messages come from the resource bundle.
 * 
 * If the message key is missing from the resource bundle, the message
 * key is returned, wrapped with an exclamation point on each side.
 */
public final class Messages {
    private Messages() { throw new UnsupportedOperationException(); }
    
    private static final String BUNDLE_NAME = "com.ibm.relm.ple.service.nls.messages";
    /**
     * Loaded once at class initialization for the JVM default locale, so server strings ignore the
     * thread's locale; if the bundle cannot be found, class initialization fails.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
    
    public static String getClientString(String key) {
        final Locale locale = LocaleContext.getFromThreadLocal();
        final boolean isDefault = ProductNameUtil.isDefaultName();
        try {
            // Looked up on each call for the thread's locale; ResourceBundle.getBundle falls back
            // through parent locales to the base bundle and caches what it loads.
            ResourceBundle localSpecificBundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
            String beforeReplacement = localSpecificBundle.getString(key);
            return replaceProductName(beforeReplacement, localSpecificBundle, isDefault);
        } catch (MissingResourceException e) {
            return  '!' + key + '!';
        }
    }

    public static String getClientString(String key, Object ...params) {
        String result = getClientString(key);
        return NLS.bind(result, params, new Object[0]);
    }
    
    public static String getServerString(String key) {
        try {
            String beforeReplacement = RESOURCE_BUNDLE.getString(key);
            // Always passes true, so server strings never take keyword values from
            // ProductNameUtil.getNames().
            return replaceProductName(beforeReplacement, RESOURCE_BUNDLE, true);
        } catch (MissingResourceException e) {
            return  '!' + key + '!';
        }
    }

    public static String getServerString(String key, Object ...params) {
        String result = getServerString(key);
        return NLS.bind(result, params, new Object[0]);
    }
    
    private static String replaceProductName(final String message, ResourceBundle bundle, boolean isDefault) {
        final Map<String, String> keywordValues;
        if (isDefault) keywordValues = getDefaultKeywordValues(bundle);
        else keywordValues = ProductNameUtil.getNames();
        String result = MessageKeywordReplacer.replaceKeywords(message, keywordValues);
        return result;
    }

    private static Map<String, String> getDefaultKeywordValues(ResourceBundle bundle) {
        final Map<String, String> keywordValues = new HashMap<String, String>();
        for (ProductNameUtil.ProductKeyword productKeyword : ProductNameUtil.ProductKeyword.values()) {
            String keywordName = productKeyword.getKeywordName();
            // getString throws MissingResourceException for a keyword with no entry, and the
            // callers' catch turns that into the '!key!' result.
            keywordValues.put(keywordName, bundle.getString(keywordName));
        }
        
        return Collections.unmodifiableMap(keywordValues);
    }
}
