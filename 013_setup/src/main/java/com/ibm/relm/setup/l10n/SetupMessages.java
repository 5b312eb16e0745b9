/*
 * Loads translatable strings through Eclipse NLS from a bundle named after this class's fully
 * qualified name.
 */
package com.ibm.relm.setup.l10n;

import org.eclipse.osgi.util.NLS;

/**
 * Translatable messages.
 */
public class SetupMessages extends NLS {
    private static final String BUNDLE_NAME = SetupMessages.class.getName();

    static {
        NLS.initializeMessages(BUNDLE_NAME, SetupMessages.class);
    }

    private SetupMessages() {
    }

    /**
     * NLS assigns this field the bundle value whose key matches its name when the class
     * initializes.
     */
    public static String RELM_APPLICATION;
}
