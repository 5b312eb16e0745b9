/*
 * Splits a condition string into tokens on demand, skipping whitespace, with one token of
 * lookahead. hasNextToken reads a token into peekedToken without consuming it, and the next
 * nextTokenOf call returns that stored token. Checks and reads can therefore alternate freely.
 * isEmpty counts a stored token as remaining input.
 */
package com.ibm.relm.ple.service.rtc.variability.expression;

import static com.ibm.relm.ple.service.nls.Messages.getClientString;
import static com.ibm.relm.ple.service.rtc.variability.expression.TokenType.formatClientList;
import static org.eclipse.osgi.util.NLS.bind;

import java.util.EnumSet;
import java.util.regex.Matcher;

class Tokenizer {
    static final String DOUBLE_QUOTED_STRING = " \" ( (?: \\\\\" | [^\"\\n] )* ) \" ";
    private final String text;
    private int position = 0;

    private Token peekedToken;

    public Tokenizer(String text) {
        this.text = text;
    }

    String getText() {
        return text;
    }

    public Token nextToken() {
        return nextTokenOf(EnumSet.noneOf(TokenType.class));
    }

    public boolean hasNextToken(TokenType type) {
        return hasNextToken(EnumSet.of(type));
    }

    /**
     * Running out of input, including input where only whitespace remains, yields false. Text that
     * matches no token type still throws.
     */
    public boolean hasNextToken(EnumSet<TokenType> types) {
        if (isEmpty())
            return false;
        if (peekedToken == null)
            try {
                peekedToken = nextToken();
            } catch (EndOfInputException e) { // still a TokenException
                return false;
            }
        return types.contains(peekedToken.type);
    }

    public Token nextTokenOf(TokenType type) {
        return nextTokenOf(EnumSet.of(type));
    }

    /**
     * An empty expectedTypes set accepts any token. Otherwise a token of another type throws a
     * TokenException naming the expected types.
     */
    public Token nextTokenOf(EnumSet<TokenType> expectedTypes) {
        if (isEmpty())
            throw new EndOfInputException(bind(getClientString("Tokenizer.ConditionXIncompleteExpectedX"), text, formatClientList(expectedTypes)));

        if (peekedToken != null) {
            Token oldPeekedToken = peekedToken;
            peekedToken = null;

            if (!expectedTypes.isEmpty() && !expectedTypes.contains(oldPeekedToken.type)) {
                throw unexpectedTokenType(expectedTypes, oldPeekedToken.type.clientDisplayName());
            }
            return oldPeekedToken;
        }

        // The first type in declaration order whose pattern matches at the current position wins,
        // not the longest match.
        for (TokenType tokenType : TokenType.values()) {
            String remainingText = text.substring(position);
            Matcher m = tokenType.pattern.matcher(remainingText);
            if (m.lookingAt()) {
                // Types whose pattern has a group keep only group 1, so a string literal's value
                // lacks its quotes. The position still advances past the whole match.
                String value = m.groupCount() > 0 ? m.group(1) : m.group();
                position += m.group().length();
                // Whitespace is consumed and the read is retried, which throws EndOfInputException
                // if nothing follows it.
                if (shouldIgnoreToken(tokenType))
                    return nextTokenOf(expectedTypes);
                if (!expectedTypes.isEmpty() && !expectedTypes.contains(tokenType)) {
                    throw unexpectedTokenType(expectedTypes, tokenType.clientDisplayName());
                }
                return new Token(tokenType, value);
            }
        }
        throw unexpectedTokenType(expectedTypes, text.substring(position));
    }

    private TokenException unexpectedTokenType(EnumSet<TokenType> expectedTypes, String actualText) {
        String[] args = { text, formatClientList(expectedTypes), actualText };
        return new TokenException(bind(getClientString("Tokenizer.ConditionXIncorrectExpectedXFoundX"), args));
    }

    private static boolean shouldIgnoreToken(TokenType tokenType) {
        switch (tokenType) {
            case WHITESPACE:
                return true;
            default:
                return false;
        }
    }

    public boolean isEmpty() {
        return peekedToken == null && position >= text.length();
    }
}
