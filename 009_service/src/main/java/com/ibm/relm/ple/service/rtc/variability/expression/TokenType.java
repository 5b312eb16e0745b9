/*
 * Token kinds of the condition language, each with a regex compiled in COMMENTS mode, so spaces
 * inside the pattern strings are ignored. Tokenizer tries the kinds in declaration order and takes
 * the first that matches, so this order matters. DOUBLE before LONG keeps "1.5" whole, and NOT_EQ
 * before LT and NOT keeps "<>" and "!=" whole.
 */
package com.ibm.relm.ple.service.rtc.variability.expression;

import static com.ibm.relm.ple.service.nls.Messages.getClientString;
import static java.util.regex.Pattern.COMMENTS;

import java.util.Collection;
import java.util.regex.Pattern;

enum TokenType {
    STRING_LITERAL(" \" ( (?: \\\\\" | [^\"\\n] )* ) \" ", "TokenType.stringValue"),
    LEFT_PAREN("\\(", null),
    RIGHT_PAREN("\\)", null),
    EQ("== | =", "=", true),
    NOT_EQ("!= | <>", "<>", true),
    LT("<", null),
    GT(">", null),
    DOUBLE("\\d+\\.\\d+", "TokenType.floatingPointValue"),
    LONG("\\d+", "TokenType.integerValue"),
    /**
     * The lookahead stops a keyword from matching the start of a longer name, so "order" is a
     * PARAMETER_NAME, not OR followed by "der".
     */
    AND("&& | and(?![a-zA-Z0-9_-])", "and", true),
    OR("\\|\\| | or(?![a-zA-Z0-9_-])", "or", true),
    TRUE("true(?![a-zA-Z0-9_-])", "true", true),
    FALSE("false(?![a-zA-Z0-9_-])", "false", true),
    NOT("! | not(?![a-zA-Z0-9_-])", "not", true),
    PARAMETER_NAME("([a-zA-Z][a-zA-Z0-9_-]*)", "TokenType.variableName"),
    WHITESPACE("\\s+", "TokenType.whitespace");

    final Pattern pattern;
    private final String nameKey;
    private final boolean useNameKeyAsIs;

    TokenType(String pattern, String nameKey) {
        this(pattern, nameKey, false);
    }

    TokenType(String pattern, String nameKey, boolean useNameKeyAsIs) {
        this.nameKey = nameKey;
        this.useNameKeyAsIs = useNameKeyAsIs;
        this.pattern = Pattern.compile(pattern, COMMENTS);
    }

    /**
     * Without a key the raw regex is shown. With useNameKeyAsIs the key itself, such as "and", is
     * shown; otherwise the key is looked up as a localized string.
     */
    public String clientDisplayName() {
        if (nameKey == null)
            return pattern.toString();
        else
            return useNameKeyAsIs ? nameKey : getClientString(nameKey);
    }

    public static String formatClientList(Collection<? extends TokenType> types) {
        StringBuilder buffer = new StringBuilder();
        for (TokenType type : types) {
            if (buffer.length() != 0)
                buffer.append(", ");
            buffer.append(type.clientDisplayName());
        }
        return buffer.toString();
    }
}
