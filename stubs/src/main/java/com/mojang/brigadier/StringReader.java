// Stand-in for Brigadier's StringReader: walks command input, reading words and quoted strings.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class StringReader implements ImmutableStringReader {
    private static final SimpleCommandExceptionType EXPECTED_START_QUOTE = new SimpleCommandExceptionType(new LiteralMessage("Expected quote to start a string"));
    private static final SimpleCommandExceptionType EXPECTED_END_QUOTE = new SimpleCommandExceptionType(new LiteralMessage("Unclosed quoted string"));
    /**
     * The message names no character, unlike Brigadier's, which quotes the bad escaped character.
     */
    private static final SimpleCommandExceptionType INVALID_ESCAPE = new SimpleCommandExceptionType(new LiteralMessage("Invalid escape sequence in quoted string"));

    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    @Override
    public String getString() {
        return string;
    }

    @Override
    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    @Override
    public String getRemaining() {
        return string.substring(cursor);
    }

    @Override
    public boolean canRead(int length) {
        return cursor + length <= string.length();
    }

    @Override
    public boolean canRead() {
        return canRead(1);
    }

    @Override
    public char peek() {
        return string.charAt(cursor);
    }

    public char read() {
        return string.charAt(cursor++);
    }

    public void skip() {
        cursor++;
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public static boolean isQuotedStringStart(char c) {
        return c == '"' || c == '\'';
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) {
            skip();
        }
        return string.substring(start, cursor);
    }

    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) {
            return "";
        }
        char quote = peek();
        if (!isQuotedStringStart(quote)) {
            throw EXPECTED_START_QUOTE.createWithContext(this);
        }
        skip();
        StringBuilder result = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                if (c != quote && c != '\\') {
                    setCursor(cursor - 1);
                    throw INVALID_ESCAPE.createWithContext(this);
                }
                result.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == quote) {
                return result.toString();
            } else {
                result.append(c);
            }
        }
        throw EXPECTED_END_QUOTE.createWithContext(this);
    }

    /** A quoted string when the input starts with a quote, else one unquoted word. */
    public String readString() throws CommandSyntaxException {
        if (canRead() && isQuotedStringStart(peek())) {
            return readQuotedString();
        }
        return readUnquotedString();
    }
}
