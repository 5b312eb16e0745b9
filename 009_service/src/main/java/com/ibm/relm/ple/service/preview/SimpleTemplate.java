package com.ibm.relm.ple.service.preview;

import com.ibm.team.jfs.app.xml.util.XmlUtil;

import java.util.Map;

/**
 * Replaces %key% placeholders with plain string replacement. A placeholder without a key stays in
 * the output, and a key without a placeholder has no effect.
 */
class SimpleTemplate {
    private final String template;

    public SimpleTemplate(String template) {
        this.template = template;
    }

    /** Substitute instances of %key% in the template with the corresponding value.
     * 
     * @param substitutions the values to insert, by key.
     * @param xmlEscape If true, run the substitution text through xmlSafe().
     * @return the template with all substitutions applied.
     */
    public String substitute(Map<String, String> substitutions, boolean xmlEscape) {
        String r = template;
        // Keys are applied in the map's iteration order. Text inserted for one key is scanned
        // again for every key applied after it.
        for (Map.Entry<String, String> n : substitutions.entrySet()) {
            final String value = (xmlEscape ? XmlUtil.xmlSafe(n.getValue()) : n.getValue());
            final String name = "%" + n.getKey() + "%";

            // Replaces every occurrence of the placeholder, not just the first.
            r = r.replace(name, value);
        }

        return r;
    }

    public String substituteXml(Map<String, String> substitutions) {
        return this.substitute(substitutions, true);
    }
}
