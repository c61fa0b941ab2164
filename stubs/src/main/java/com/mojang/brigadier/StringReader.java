// Stand-in for Brigadier's cursor over a command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    /** Reads up to the next space (or the end). */
    public String readWord() {
        // Brigadier's reader has no readWord; this takes every character before a space, where its
        // readUnquotedString stops at anything but digits, letters, '_', '-', '.' and '+'.
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String word = readNumber();
        if (word.isEmpty()) throw new CommandSyntaxException("Expected an integer", string, start);
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException e) {
            cursor = start;
            throw new CommandSyntaxException("Not a valid integer: '" + word + "'", string, start);
        }
    }

    public float readFloat() throws CommandSyntaxException {
        int start = cursor;
        String word = readNumber();
        if (word.isEmpty()) throw new CommandSyntaxException("Expected a number", string, start);
        try {
            return Float.parseFloat(word);
        } catch (NumberFormatException e) {
            cursor = start;
            throw new CommandSyntaxException("Not a valid number: '" + word + "'", string, start);
        }
    }

    private String readNumber() {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '.' || peek() == '-')) cursor++;
        return string.substring(start, cursor);
    }
}
