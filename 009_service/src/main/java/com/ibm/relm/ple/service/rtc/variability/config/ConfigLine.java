/*
 * Immutable pair of the variable part and the comment part of one configuration line, either of
 * which may be null.
 */
package com.ibm.relm.ple.service.rtc.variability.config;

class ConfigLine {
    public final String variable;
    public final String comment;

    public ConfigLine(String variable, String comment) {
        this.variable = variable;
        this.comment = comment;
    }

    /**
     * Both arguments must be non-null. Empty strings become null, so a blank line yields null for
     * both parts.
     */
    public static ConfigLine withoutEmptyStrings(String variable, String comment) {
        if (variable.isEmpty())
            variable = null;
        if (comment.isEmpty())
            comment = null;
        return new ConfigLine(variable, comment);
    }

    @Override
    public String toString() {
        return variable;
    }
}
