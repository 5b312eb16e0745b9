/*
 * Wraps one enumeration value, read from a map keyed "label", "substitution" and "uri", and
 * renders it as its substitution text or else its URI.
 */
package com.ibm.relm.lqe.stringtemplate.datatypes;

import java.util.HashMap;

public class STEnumValue {

    public String label;
    public String substitutionValue;
    public String uri;
    
    public STEnumValue (HashMap<String, String> enumValue) {
        this.label = enumValue.get("label");
        this.substitutionValue = enumValue.get("substitution");
        this.uri = enumValue.get("uri");
    }
    
    @Override
    public String toString()
    {
        // An empty substitution counts as absent, so the URI is returned instead; this can be null
        // if the map had no "uri" key.
        if ((this.substitutionValue != null) && (this.substitutionValue.length() > 0))
            return this.substitutionValue;
        else
            return this.uri;
    }
}
