/*
 * Parses configuration text line by line. parseLines splits each line at the first unescaped '#'
 * into a trimmed variable part and a trimmed comment part. parseNamesAndValues builds on that
 * result, splitting each variable part into a name and a value. A malformed or repeated name
 * raises a MessageBoxException with localized text.
 */
package com.ibm.relm.ple.service.rtc.variability.config;

import static com.ibm.relm.frontservice.MessageBoxException.Type.ERROR;
import static com.ibm.relm.ple.service.nls.Messages.getClientString;
import static com.ibm.team.jfs.app.util.nls.NLS.bind;

import com.ibm.relm.frontservice.MessageBoxException;
import com.ibm.relm.util.New;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class ConfigParser {
    private final String text;

    /**
     * Group 1 takes characters up to the first '#' not preceded by a backslash, keeping any "\#"
     * as written, and group 2 takes the rest, including the '#'. For "size = 3 # default" the
     * groups are "size = 3 " and "# default".
     */
    private static final Pattern NON_COMMENT = Pattern.compile("((?:\\\\#|[^#])*)(.*)");
    private static final Pattern EQUALS = Pattern.compile("\\s*=\\s*");

    public ConfigParser(String configurationVariables) {
        this.text = configurationVariables;
    }

    public Map<String, String> parseNamesAndValues() {
        Map<String, String> variables = New.hashMap();
        for (ConfigLine line : parseLines()) {
            String variable = line.variable;
            if (variable == null)
                continue;

            // Limit 2 splits only at the first '=' and the spaces around it, so "a = b = c" gives
            // name "a" and value "b = c". A line without '=' gives one element and is rejected.
            String[] nameAndValue = EQUALS.split(variable, 2);
            if (nameAndValue.length != 2) {
                throw new MessageBoxException(ERROR, bind(getClientString("ConfigParser.LineMalformed"), line))
                        .setExplanation(getClientString("ConfigParser.LineMalformed$explanation"))
                        .setUserAction(getClientString("ConfigParser.LineMalformed$useraction"));
            }
            String name = nameAndValue[0];
            String value = stripQuotes(nameAndValue[1]);

            // Catches lines such as "= x" and "x =", and a value of just two quotes, which strips
            // to empty.
            if (name.isEmpty() || value.isEmpty()) {
                throw new MessageBoxException(ERROR, bind(getClientString("ConfigParser.LineMalformed"), line))
                        .setExplanation(getClientString("ConfigParser.LineMalformed$explanation"))
                        .setUserAction(getClientString("ConfigParser.LineMalformed$useraction"));
            }
            if (variables.containsKey(name)) {
                throw new MessageBoxException(ERROR, bind(getClientString("ConfigParser.UsedTwice"), name))
                        .setExplanation(getClientString("ConfigParser.UsedTwice$explanation"))
                        .setUserAction(getClientString("ConfigParser.UsedTwice$useraction"));
            }
            variables.put(name, value);
        }

        // With no variables, the shared immutable empty map is returned instead of the map that
        // was built.
        return variables.isEmpty() ? Collections.<String, String> emptyMap() : variables;
    }

    private static String stripQuotes(String string) {
        if (string.length() < 2)
            return string;
        char first = string.charAt(0);
        char last = string.charAt(string.length() - 1);
        // Quotes are removed only when both ends have them, and the inside is then trimmed, so "\"
        // red \"" becomes "red". A value shorter than two characters is returned unchanged.
        if (first == '"' && last == '"') {
            return string.substring(1, string.length() - 1).trim();
        }
        return string;
    }

    public List<ConfigLine> parseLines() {
        List<ConfigLine> lines = New.arrayList();
        for (String line : readLinesQuietly(text)) {
            Matcher m = NON_COMMENT.matcher(line);
            if (!m.find())
                continue;
            String variable = m.group(1).trim();
            String comment = m.group(2).trim();
            lines.add(ConfigLine.withoutEmptyStrings(variable, comment));
        }
        return lines;
    }

    /**
     * IOUtils splits the text on line terminators. Reading from a StringReader is not expected to
     * fail, so an IOException is rethrown unchecked.
     */
    private static List<String> readLinesQuietly(String string) {
        try {
            @SuppressWarnings("unchecked")
            List<String> lines = IOUtils.readLines(new StringReader(string));
            return lines;
        } catch (IOException e) {
            throw new RuntimeException(e); // not expected
        }
    }
}
