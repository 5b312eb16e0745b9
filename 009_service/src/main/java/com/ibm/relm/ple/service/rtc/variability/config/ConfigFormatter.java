/*
 * Renders configuration text as an HTML fragment. ConfigParser splits the text into lines, and
 * each line becomes one div inside a wrapper div. The div holds the line's HTML-escaped variable
 * part, followed by its comment, which keeps its leading '#', in a span.
 */
package com.ibm.relm.ple.service.rtc.variability.config;

import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

public class ConfigFormatter {
    public static String configAsHtml(String config) {
        // Null or empty input yields an empty string rather than an empty wrapper div.
        if (config == null || config.isEmpty())
            return "";
        List<ConfigLine> lines = new ConfigParser(config).parseLines();
        StringBuilder html = new StringBuilder("<div class=\"ple-ProductView-configuration\">");
        for (ConfigLine line : lines) {
            html.append("<div>");

            if (line.variable != null) {
                html.append(StringEscapeUtils.escapeHtml4(line.variable));
            }
            if (line.comment != null && !line.comment.isEmpty()) {
                html.append(" <span class=\"ple-ProductView-comment\">");
                html.append(StringEscapeUtils.escapeHtml4(line.comment));
                html.append("</span>");
            }
            html.append("</div>");
        }
        html.append("</div>");
        return html.toString();
    }
}
