package com.ibm.relm.ple.service.rtc.variability.expression;

/**
 * One token read by the Tokenizer: its type and its text (for a string literal, the text without
 * its quotes).
 */
class Token {
    final TokenType type;
    final String value;

    Token(TokenType type, String value) {
        this.type = type;
        this.value = value;
    }
}
