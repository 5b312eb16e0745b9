package com.ibm.relm.productdefapi;

import java.text.Normalizer;

/**
 * Common utility methods for dealing with Unicode strings.
 */
final public class UnicodeUtils {

    /**
     * Throwing here also blocks instantiation by reflection.
     */
    private UnicodeUtils() throws UnsupportedOperationException {
        throw new UnsupportedOperationException( "Do not instantiate" );
    }

    /**
     * Converts the specified string into NFC form.
     * @param string The string to convert.
     * @return The string converted to NFC form.
     */
    static public String nfcNormalize( final String string ) {
        // A null string fails with NullPointerException. For example, "e" followed by a combining
        // acute accent becomes the single precomposed "é".
        return Normalizer.normalize(string, Normalizer.Form.NFC);
    }
}
